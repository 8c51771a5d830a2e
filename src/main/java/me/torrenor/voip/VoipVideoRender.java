/*
 * Displays a stream of frames on an OpenGL ES 2 surface through a native renderer whose handle is
 * created in the constructor and freed in finalize. Other threads queue frames with pushVideoFrame
 * into a lock-guarded list; the GL thread's onDrawFrame paces itself to 20 frames per second,
 * takes the oldest queued frame, and redraws the last one when the queue is empty. Surface
 * creation and resizing are passed on to the native side.
 */
package me.torrenor.voip;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class VoipVideoRender extends GLSurfaceView implements GLSurfaceView.Renderer
{
    /**
     * Quarter-turn rotation codes, 0 to 3.
     */
    public static final int VIDEO_ROTATION_0 = 0;
    public static final int VIDEO_ROTATION_90 = 1;
    public static final int VIDEO_ROTATION_180 = 2;
    public static final int VIDEO_ROTATION_270 = 3;

    /**
     * Native renderer handle passed to every native call.
     */
    private long render;
    private List<VoipImage> jitterBufs;
    private Lock jitterBufsLock;
    private VoipImage lastFrame;
    private boolean mirror;
    
    /**
     * Above 10 queued frames, the 5 oldest are dropped, so the 11th push leaves 6.
     */
    private static final int JITTER_MAX = 10;

    private static final int RENDER_FPS = 20;

    private long   nextRenderTime = 0;
    private long   renderGap = 0;
    private String objectName = "";
    
    public VoipVideoRender(Context context, boolean mirror, String objName) {
        super(context);
        render = createRender();
        this.mirror = mirror;
        lastFrame = null;
        jitterBufsLock = new ReentrantLock();
        jitterBufs = new LinkedList<>();
        
        nextRenderTime = 0;
        renderGap = 0;
        objectName = objName;
        init();
    }

    public void setMirror(boolean m) {
        mirror = m;
    }
    
    public void pushVideoFrame(VoipImage frame) {
        jitterBufsLock.lock();
        jitterBufs.add(frame);

        if (jitterBufs.size() > JITTER_MAX) {
            VoipLog.w("pushVideoFrame: too many frames in jitterBufs of " + objectName + ", drop some of them");
            for (int i = 0; i < JITTER_MAX / 2; i++) {
                jitterBufs.remove(0);
            }
        }

        jitterBufsLock.unlock();
    }
    
    private void init() {
        setEGLContextFactory(new ContextFactory());
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        destroyRender(render);
    }

    private static class ContextFactory implements EGLContextFactory {
        /**
         * EGL attribute key for the client API version; paired with 2 it asks for an OpenGL ES 2
         * context, matching setEGLContextClientVersion(2).
         */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Each call after the first sleeps until nextRenderTime, which advances 50 ms per frame
     * without resetting, so after a slow frame later calls skip the sleep until they catch up. For
     * example a first draw at 1000 sets 1050; a call at 1030 sleeps 20 ms and sets 1100.
     */
    public void onDrawFrame(GL10 gl) {
        long currTime = System.currentTimeMillis();
        if (nextRenderTime == 0) {
            /* The first frame, set next render time and let it go */
            nextRenderTime = currTime + 1000/RENDER_FPS;
        } else {
            /* Not the first frame, check the schedule */
            if (nextRenderTime > currTime) {
                try {
                    Thread.sleep(nextRenderTime - currTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            /* Set next frame render time*/
            nextRenderTime += 1000/RENDER_FPS;
        }

        /* Load next render frame from jitter buffer */
        VoipImage nextFrame = null;
        jitterBufsLock.lock();
        if (!jitterBufs.isEmpty()) {
            nextFrame = jitterBufs.get(0); // get the first
            jitterBufs.remove(0);
        }
        jitterBufsLock.unlock();

        // An empty queue redraws the previous frame; nothing is drawn before the first frame
        // arrives.
        if (null == nextFrame) {
            nextFrame = lastFrame;
        }

        if(null != nextFrame) {
            renderDraw(render, nextFrame.data, nextFrame.width, nextFrame.height, nextFrame.rotation, mirror, nextFrame.facelift);
            lastFrame = nextFrame;
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        renderResize(render, width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Native GL setup needs the current GL context, so it runs here on the GL thread rather
        // than in the constructor.
        init(render);
    }

    private native long createRender();

    private native void init(long obj);

    private native void destroyRender(long obj);

    private native void renderDraw(long obj, byte[] yuv, int width, int height, int angle, boolean mirror, float ratio);

    private native void renderResize(long obj, int width, int height);
}
