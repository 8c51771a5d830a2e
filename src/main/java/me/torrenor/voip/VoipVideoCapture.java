/*
 * Captures camera preview frames and hands each full-size frame, with facing, rotation and
 * facelift value, to a VideoCaptureCallback. start opens a camera, sets preview size, fps range
 * and focus, and attaches a tiny SurfaceView to the given parent. When that surface is created,
 * the preview is configured again, three callback buffers are queued and preview begins; each
 * buffer returns to the camera after onPreviewFrame. Surface destruction stops the preview, and
 * stop removes the view and releases the camera. One ReentrantLock guards the camera across these
 * calls; it must be reentrant because surfaceDestroyed holds it while stopPreview locks it again.
 */
package me.torrenor.voip;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class VoipVideoCapture implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Receives the preview buffer itself, which is given back to the camera right after the call
     * returns, so a receiver that needs the bytes later must copy them.
     */
    interface VideoCaptureCallback {
        void onVideoCaptureData(byte[] data, int width, int height, boolean isFront, int angle, float facelift);
    }
    
    private SurfaceView previewView;
    private ViewGroup   previewParentView;
    
    private Camera camera;
    private VideoCaptureCallback callback;
    
    /**
     * Requested capture size and rotation in quarter turns; start overwrites angle from the config
     * for the chosen camera.
     */
    public static class CaptureParam {
        public int width = 640;
        public int height = 480;
        public int angle = 3;
        
        public CaptureParam(int w, int h) {
            width = w;
            height = h;
        }
    };

    private boolean isFront = true;
    /**
     * True while the preview surface exists; tryStartPreview starts the preview only when it is
     * set.
     */
    private boolean hasSurfaceHolder;

    private CaptureParam param;
    private float facelift;
    /**
     * Camera fps ranges are in thousandths of a frame per second, so 20000 asks for 20 fps.
     */
    private int   targetFps = 20000;
    /**
     * Quarter turns added to param.angle before each frame is delivered.
     */
    private int   rotationOffset = 0;
    private boolean isPaused = false;
    private ReentrantLock cameraLock;
    
    /**
     * Preview size read by the first frame and reset to zero whenever the camera or surface
     * changes, so the next frame reads it again.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    private int capturedFrames = 0;
    private boolean previewStarted = false;
    private final static int MAX_SUPPORTED_WIDTH = 640;
    private final static int MAX_SUPPORTED_HEIGHT = 480;
    
    /**
     * A null prm falls back to 640x480 with the default angle of 3.
     */
    public VoipVideoCapture(VideoCaptureCallback cb, CaptureParam prm) {
        callback = cb;
        if (null == prm) {
            param = new CaptureParam(MAX_SUPPORTED_WIDTH, MAX_SUPPORTED_HEIGHT);
        } else {
            param = prm;
        }

        cameraLock = new ReentrantLock();
    }

    /**
     * Returns 0 on success, -1 if a camera is already open, -2 if device policy disables cameras,
     * -3 if the fallback open also throws and -4 if no camera ends up open; each return releases
     * the lock first. Success only attaches the preview surface; frames start once that surface is
     * created.
     */
    public int start(boolean front, VoipConfig config, ViewGroup parentView) {
        cameraLock.lock();
        
        previewWidth = 0;
        previewHeight = 0;
        capturedFrames = 0;

        if (camera != null) {
            VoipLog.w("[CAMERA] Camera has been started! frontCamera=" + front + ", isFront=" + isFront);
            cameraLock.unlock();
            return -1;
        }
        
        DevicePolicyManager mDPM = (DevicePolicyManager) parentView.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (mDPM.getCameraDisabled(null)) {
            VoipLog.w("[CAMERA] Camera is disabled");
            cameraLock.unlock();
            return -2;
        }
        
        if (front) {
            param.angle = config.videoAngle;
        } else {
            param.angle = config.videoAngleBack;
        }
        
        isFront = front;

        int cameraid = isFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        
        try {
            camera = Camera.open(cameraid);
            if (camera != null) {
                Camera.Parameters camParam = camera.getParameters();
                
                /* Set capture resolution */
                int[] previewFpsRange = null;
                // calculateSuitableSize reads the supported sizes of the camera just opened; a
                // null result leaves the camera's default size.
                Size value = calculateSuitableSize();
                if (value != null) {
                    VoipLog.i("[CAMERA] capture resolution: " + value.width + "x" + value.height);
                    camParam.setPreviewSize(value.width, value.height);
                }

                /* Set capture fps */
                List<int[]> fpsRanges = camParam.getSupportedPreviewFpsRange();
                if (fpsRanges != null) {
                    previewFpsRange = new int[2];
                    previewFpsRange[1] = 0;
                    previewFpsRange[0] = 0;
                    
                    // Ranges below the target keep the one with the highest max, later ties
                    // winning. Once a range reaching the target is held, lower-max ranges cannot
                    // replace it, a later reaching range replaces it unless its min is lower, and
                    // the loop stops at the first range whose min also reaches the target. For
                    // example [15000,15000], [15000,30000], [30000,30000] takes each in turn and
                    // stops at 30000..30000.
                    for (int[] it : fpsRanges) {
                        if (it[1] < targetFps) {
                            if (it[1] >= previewFpsRange[1]) {
                                previewFpsRange = it.clone();
                            }
                            continue;
                        }
                        
                        // found a range that fpsMax >= targetFps
                        if (previewFpsRange[1] >= targetFps && previewFpsRange[0] > it[0]) {
                            continue;
                        }
                        
                        previewFpsRange = it.clone();
    
                        // find a following the most conditions:
                        // 1. best min fps (who define the appropriate exposure time)
                        // 2. best max fps (upper bound)
                        // 3. first value in supported range
                        if (previewFpsRange[0] >= targetFps) {
                            break;
                        }
                    }
    
                    VoipLog.i("[CAMERA] capture fpsMin=" + previewFpsRange[0] + ", fpsMax=" + previewFpsRange[1]);
                    camParam.setPreviewFpsRange(previewFpsRange[0], previewFpsRange[1]);
                } else {
                    VoipLog.w("[CAMERA] getSupportedPreviewFpsRange() return null");
                }

                // Continuous video focus is set only for the back camera and never on the model
                // named here.
                if (!isFront && !Build.MODEL.equals("M040")) {
                    camParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                
                camera.setParameters(camParam);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A camera that opened before the failure is released before the fallback opens one.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            try {
                // Camera.open() without an id opens the first back-facing camera and returns null
                // when there is none, which the check below reports as -4.
                camera = Camera.open();
                isFront = false;
                param.angle = config.videoAngleBack;
            } catch (RuntimeException e2) {
                e2.printStackTrace();
                cameraLock.unlock();
                return -3;
            }
        }
        
        if (null == camera) {
            VoipLog.e("[CAMERA] Cannot open camera!");
            cameraLock.unlock();
            return -4;
        }
        
        isPaused = false;
        // The surface is attached at 2x2 pixels behind the parent's other children; its creation
        // callback, not this method, starts the preview.
        previewView = new SurfaceView(parentView.getContext());
        previewView.getHolder().addCallback(this);
        previewParentView = parentView;
        
        try {
            // A failure to attach is only logged, and start still returns 0.
            previewParentView.addView(previewView, 0, new FrameLayout.LayoutParams(2, 2));
        } catch (Exception e) {
            VoipLog.d("[CAMERA] start camera fail " + e.getMessage());
        }

        VoipLog.i("[CAMERA] start camera " + cameraid);

        cameraLock.unlock();
        return 0;
    }

    /**
     * With no open camera, only the cached preview size is cleared.
     */
    public void stop() {
        cameraLock.lock();

        if (camera != null) {
            VoipLog.i("[CAMERA] stop camera");

            try {
                previewParentView.removeView(previewView);
                previewView.getHolder().removeCallback(this);
            } catch (Exception e) {
                VoipLog.e("[CAMERA][stop]" + e.getMessage());
            } finally {
                if (!previewStarted) {
                    stopPreview();
                }
                previewParentView = null;
                previewView = null;
    
                /* Release and destroy the last camera */
                camera.release();
                camera = null;
            }
        }
        
        previewWidth = 0;
        previewHeight = 0;

        cameraLock.unlock();
    }

    /**
     * Pausing only suppresses the callback; frames keep arriving and their buffers keep being
     * recycled.
     */
    public void pause() {
        isPaused = true;
    }

    public void resume() {
        isPaused = false;
    }

    public void setFaceLift(float value) {
        facelift = value;
    }

    public void setRotationOffset(int offset) {
        rotationOffset = offset;
    }

    /**
     * Called from surfaceCreated with the lock held; with no surface it does nothing.
     */
    private void tryStartPreview() throws Exception {
        if(hasSurfaceHolder)
        {
            startPreview();
        }
    }

    /**
     * Picks a preview size for param from the open camera's list, trying in order an exact match,
     * exactly double in both dimensions, any size sharing the width or height, the largest size
     * smaller in both, the smallest size at least as large in both, and finally the smallest size.
     * For example 640x480 with 1280x720 and 320x240 supported matches none of the first three and
     * returns 320x240. Returns null when the list is missing or empty.
     */
    private Size calculateSuitableSize() {
        List<Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        
        if(null == sizes) {
            VoipLog.w("[CAMERA] getSupportedPreviewSizes() return null");
            return null;
        }

        for (Size value : sizes) {
            VoipLog.i("[CAMERA] camera supported size: "+value.width + "x" + value.height);
        }
        
        int width = param.width;
        int height = param.height;
        
        Size value = null;
        
        if (sizes != null) {
            for (Size value1 : sizes) {
                if (value1.width == width && value1.height == height) {
                    value = value1;
                    break;
                }
            }
            
            // try to get double size
            if (value == null) {
                for (Size value1 : sizes) {
                    if (value1.width == 2 * width && value1.height == 2 * height) {
                        value = value1;
                        break;
                    }
                }
            }
            
            // try to get one wh match
            if (value == null) {
                for (Size value1 : sizes) {
                    // The first size sharing either dimension wins whatever the other one is, so
                    // 640x360 would be taken for 640x480.
                    if (value1.width == width || value1.height == height)  {
                        value = value1;
                        break;
                    }
                }
            }
    
            // try to get a low and closest size
            if (value == null) {
                int delta_size = Integer.MAX_VALUE;
                for (Size value1 : sizes) {
                    if (value1.width < width && value1.height < height &&
                        width * height - value1.width * value1.height < delta_size)
                    {
                        value = value1;
                        delta_size = width * height - value1.width * value1.height;
                    }
                }
            }
    
            // try to get a big and closest size
            if (value == null) {
                int delta_size = Integer.MAX_VALUE;
                for (Size value1 : sizes) {
                    if (value1.width >= width && value1.height >= height &&
                        value1.width * value1.height - width * height < delta_size)
                    {
                        value = value1;
                        delta_size = value1.width * value1.height - width * height;
                    }
                }
            }
    
            // fall back to the smallest size
            if (value == null) {
                int size = Integer.MAX_VALUE;
                for (Size value1 : sizes) {
                    if (value1.width * value1.height < size) {
                        value = value1;
                        size = value1.width * value1.height;
                    }
                }
            }
        }

        if (value == null) {
            VoipLog.w("[CAMERA] camera not support width/height:" + width + "/" + height);
        } else if (value.width != width || value.height != height) {
            VoipLog.w("[CAMERA] camera not support width/height:" + width + "/" + height + ", use " + value.width + "/" + value.height + " instead.");
        }

        return value;
    }

    /**
     * Repeats the size, fps and focus setup from start, since param may have changed through
     * updateParams, and keeps the chosen size for the buffer length; with no parameters or no
     * size, buffers are sized for 640x480. Parameter failures are only logged, but a display or
     * startPreview failure is thrown so surfaceCreated clears hasSurfaceHolder.
     */
    private void startPreview() throws Exception {
        VoipLog.i("[CAMERA] start camera preview");
        
        camera.setPreviewDisplay(previewView.getHolder());

        int width = MAX_SUPPORTED_WIDTH;
        int height = MAX_SUPPORTED_HEIGHT;

        Camera.Parameters camParam = camera.getParameters();
        
        if(null == camParam) {
            VoipLog.w("[CAMERA] getParameters() return null");
        } else {
            int[] previewFpsRange = null;
            Size value = calculateSuitableSize();
            if (value != null) {
                width = value.width;
                height = value.height;
                VoipLog.i("[CAMERA] capture resolution: " + width + "x" + height);
                camParam.setPreviewSize(width, height);
            }

            /* Set capture fps */
            List<int[]> fpsRanges = camParam.getSupportedPreviewFpsRange();
            if (fpsRanges != null) {
                previewFpsRange = new int[2];
                previewFpsRange[1] = 0;
                previewFpsRange[0] = 0;
    
                for (int[] it : fpsRanges) {
                    if (it[1] < targetFps) {
                        if (it[1] >= previewFpsRange[1]) {
                            previewFpsRange = it.clone();
                        }
                        continue;
                    }
    
                    // found a range that fpsMax >= targetFps
                    if (previewFpsRange[1] >= targetFps &&
                            previewFpsRange[0] > it[0]) {
                        continue;
                    }
    
                    previewFpsRange = it.clone();
    
                    // find a following the most conditions:
                    // 1. best min fps (who define the appropriate exposure time)
                    // 2. best max fps (upper bound)
                    // 3. first value in supported range
                    if (previewFpsRange[0] >= targetFps) {
                        break;
                    }
                }
    
                VoipLog.i("[CAMERA] capture fpsMin=" + previewFpsRange[0] + ", fpsMax=" + previewFpsRange[1]);
    
                camParam.setPreviewFpsRange(previewFpsRange[0], previewFpsRange[1]);
            }else{

                VoipLog.w("[CAMERA] getSupportedPreviewFpsRange() return null");

            }

            if (!isFront && !Build.MODEL.equals("M040")) {
                camParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            
            try {
                camera.setParameters(camParam);
            } catch (Exception e) {
                VoipLog.e("setParameters " + e.getMessage());
            }
        }

        // Three buffers of width*height*3/2 bytes, the size of a 4:2:0 YUV frame such as the
        // camera's default NV21, 460800 bytes at 640x480; the camera fills them in turn and
        // onPreviewFrame queues each one back.
        byte[][] buffer = new byte[3][(width * height) * 3 / 2];
        for(byte[] item : buffer) {
            camera.addCallbackBuffer(item);
        }

        try {
            camera.setPreviewCallbackWithBuffer(this);
        } catch (Exception e) {
        }

        try {
            camera.startPreview();
        } catch(Exception e) {
            VoipLog.e("startPreview " + e.getMessage());
            throw e;
        }
        
        previewStarted = true;
    }

    /**
     * The new object supplies the angle from the next frame and the size from the next size
     * choice.
     */
    public void updateParams(CaptureParam prm) {
        param = prm;
    }

    /**
     * Errors are logged rather than thrown so teardown continues; it takes the lock itself, so
     * callers may already hold it.
     */
    private void stopPreview() {
        VoipLog.i("[CAMERA] stop camera preview");

        cameraLock.lock();

        if (camera != null) {

            try {
                camera.stopPreview();
            } catch (Exception e) {
                VoipLog.i("[CAMERA] stop camera preview " + e.getMessage());
            }

            try {
                camera.setPreviewCallbackWithBuffer(null);
                camera.setPreviewCallback(null);
                camera.setPreviewDisplay(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        previewStarted = false;

        cameraLock.unlock();
    }

    /**
     * A frame whose length differs from width*height*3/2 of the current preview size is handed
     * straight back and dropped, which covers buffers sized for an earlier resolution.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            if (previewWidth == 0 || previewHeight == 0) {
                Size size = camera.getParameters().getPreviewSize();
                previewWidth = size.width;
                previewHeight = size.height;
                VoipLog.d("[CAMERA] onPreviewFrame, width=" + previewWidth +", height=" + previewHeight);
            }
            
            if (previewWidth * previewHeight * 3/2 != data.length) {
                camera.addCallbackBuffer(data);
                return;
            }

            if (null != callback && false == isPaused) {
                // The angle is the sum modulo 4, so angle 3 with offset 2 gives 1.
                callback.onVideoCaptureData(data, previewWidth, previewHeight, isFront, (param.angle + rotationOffset) % 4, facelift);
            }
            
            // Logs on the first frame and then every 150th.
            if (capturedFrames++ % 150 == 0) {
                VoipLog.d("[CAMERA] onPreviewFrame, width=" + previewWidth +", height=" + previewHeight +
                        ", isPaused=" + isPaused + ", capturedFrames=" + capturedFrames);
            }
    
            /* Add the buffer back to camera again */
            camera.addCallbackBuffer(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The size cache is cleared so the first frame on this surface reads it again; a start failure
     * marks the surface as unusable.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        cameraLock.lock();

        VoipLog.i("[CAMERA] preview surface created");
        
        previewWidth = 0;
        previewHeight = 0;
        
        hasSurfaceHolder = true;
        try
        {
            tryStartPreview();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            VoipLog.e("[CAMERA] start preview error");
            hasSurfaceHolder = false;
        }

        cameraLock.unlock();
    }

    /**
     * The preview is stopped before the surface it draws into goes away.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraLock.lock();

        VoipLog.i("[CAMERA] preview surface destroyed");
        
        hasSurfaceHolder = false;
        
        if(camera != null) {
            stopPreview();
        }

        previewWidth = 0;
        previewHeight = 0;

        cameraLock.unlock();
    }
}
