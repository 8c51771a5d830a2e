/*
 * Plain stand-in for the native media engine "voip_android" (codecs, network, echo cancelling,
 * face beauty, GL drawing), which is outside code that can't be had here. It holds one JNI function
 * for each native method of VoipAndroid, VoipAudioDeviceJava, VoipAudioDeviceOpenSL and
 * VoipVideoRender, so that the library's Java code runs unchanged under Robolectric. Each call is
 * taken and changes nothing, except that contexts and renders get handles, audio reads give
 * silence, and the small pixel helpers do their real work. It calls none of VoipAndroid's
 * nativeCallback* methods.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define VOIP(name) JNICALL Java_me_torrenor_voip_VoipAndroid_##name
#define JAVA_DEVICE(name) JNICALL Java_me_torrenor_voip_VoipAudioDeviceJava_##name
#define OPENSL(name) JNICALL Java_me_torrenor_voip_VoipAudioDeviceOpenSL_##name
#define RENDER(name) JNICALL Java_me_torrenor_voip_VoipVideoRender_##name
/* The arguments that every call on an engine context starts with. */
#define CALL JNIEnv *env, jobject self, jlong context

static jlong new_handle(void) { return (jlong)(intptr_t)malloc(1); }
static void free_handle(jlong handle) { free((void *)(intptr_t)handle); }

/* Engine lifecycle */
JNIEXPORT jlong VOIP(createContextCallback)(JNIEnv *env, jobject self) { return new_handle(); }
JNIEXPORT void VOIP(destroyContextCallback)(CALL) { free_handle(context); }
JNIEXPORT jlong VOIP(createContext)(CALL, jstring documentPath, jint cpuType, jboolean useWebRTC,
		jfloat aecOutGain, jfloat farendGain, jfloat aecOutGainGame, jfloat farendGainGame,
		jint aecAggressiveLevel, jint bubbleSpecialMode, jint colorAlgorithm, jint aspectRatio,
		jint hardwareSampleRate, jint frameSize, jint channelSampleRate) { return new_handle(); }
JNIEXPORT void VOIP(destroyContext)(CALL) { free_handle(context); }
JNIEXPORT void VOIP(doSetLogLevel)(JNIEnv *env, jclass cls, jint level) {}
JNIEXPORT jlong VOIP(GetUserAgentProxy)(JNIEnv *env, jobject self, jint type) { return 0; }
JNIEXPORT void VOIP(doSetUserAgentProxy)(JNIEnv *env, jclass cls, jlong proxy) {}

/* Calls and pipelines */
JNIEXPORT void VOIP(startVoipCall)(CALL, jstring remote, jint mode) {}
JNIEXPORT void VOIP(startVoipCallWithSdp)(CALL, jstring remote, jstring audioSdp, jstring videoSdp,
		jint selfUserIdInGroup, jstring rtmpServerUrl, jboolean clientPushRtmp) {}
JNIEXPORT void VOIP(startVoipAudioPipeline)(CALL, jint bitrate, jboolean gameMode, jboolean recvOnly) {}
JNIEXPORT void VOIP(startVoipVideoPipeline)(CALL, jint bitrate, jboolean recvOnly) {}
JNIEXPORT void VOIP(startVoipVideoPipelineWithLiveParam)(CALL, jint bitrate, jboolean recvOnly,
		jboolean bottomToTop, jboolean rightToLeft, jfloat scale, jfloat marginVer, jfloat marginHor,
		jint hostMaxBitrate, jint guestMaxBitrate, jboolean landscape) {}
JNIEXPORT void VOIP(stopVoipVideoPipeline)(CALL) {}
JNIEXPORT void VOIP(stopVoipAudioPipeline)(CALL) {}
JNIEXPORT void VOIP(stopVoipCall)(CALL) {}
JNIEXPORT void VOIP(doSetAudioRecvOnly)(CALL, jboolean recvOnly) {}
JNIEXPORT void VOIP(doSetVideoRecvOnly)(CALL, jboolean recvOnly) {}
JNIEXPORT void VOIP(doUpdateObserverCountInGroupCall)(CALL, jint observerCount) {}
JNIEXPORT void VOIP(doAddPerformerInGroupCall)(CALL, jint userId) {}
JNIEXPORT void VOIP(doRemovePerformerInGroupCall)(CALL, jint userId) {}
JNIEXPORT void VOIP(doSetLocalWindow)(CALL, jint sizeLevel, jint aspect) {}
JNIEXPORT void VOIP(doSetRemoteWindow)(CALL, jint sizeLevel) {}
JNIEXPORT void VOIP(putVideoData)(JNIEnv *env, jobject self, jbyteArray data, jint width, jint height,
		jboolean mirror, jint rotation, jint facelift) {}
JNIEXPORT void VOIP(holdVideo)(CALL) {}
JNIEXPORT void VOIP(resumeVideo)(CALL) {}
JNIEXPORT void VOIP(clearAudioCache)(CALL) {}
JNIEXPORT void VOIP(doSetGameMode)(CALL, jboolean gameMode) {}
JNIEXPORT void VOIP(setMuteMicrophone)(CALL, jboolean mute) {}
JNIEXPORT void VOIP(setMuteSpeaker)(CALL, jboolean mute) {}
JNIEXPORT void VOIP(setMuteVoice)(CALL, jboolean mute) {}
JNIEXPORT void VOIP(setQosParam)(CALL, jstring qosParam) {}
JNIEXPORT void VOIP(doSetSpeakerGain)(CALL, jfloat gain) {}
JNIEXPORT void VOIP(doSetUseWebRTC)(CALL, jboolean useWebRTC) {}
JNIEXPORT void VOIP(doSetRecordSampleRate)(CALL, jint sampleRate, jint frameSize, jint channelSampleRate) {}
JNIEXPORT void VOIP(doEnableProcessor)(CALL, jint processorID, jboolean enable) {}
JNIEXPORT void VOIP(doSetAecOutGain)(CALL, jfloat gain) {}
JNIEXPORT jboolean VOIP(getAudioIsWind)(CALL) { return JNI_FALSE; }
JNIEXPORT jint VOIP(getAudioDB)(CALL) { return 0; }

JNIEXPORT jobject VOIP(getStatistics)(CALL)
{
	jclass cls = (*env)->FindClass(env, "me/torrenor/voip/VoipStatistics");
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

/* Music, stream media, video and audio messages */
JNIEXPORT void VOIP(doPlayMp3File)(CALL, jstring filename, jboolean cache, jboolean repeat, jboolean crescendo) {}
JNIEXPORT void VOIP(doStopMp3File)(CALL, jstring filename) {}
JNIEXPORT void VOIP(doStopAllMp3Files)(CALL) {}
JNIEXPORT void VOIP(doPauseMp3)(CALL) {}
JNIEXPORT void VOIP(doResumeMp3)(CALL) {}
JNIEXPORT void VOIP(doStartPlayingStreamMedia)(CALL, jstring url, jint cacheDuration, jint sampleRate) {}
JNIEXPORT void VOIP(doStopPlayingStreamMedia)(CALL, jstring url) {}
JNIEXPORT void VOIP(doSetVideoMessageMaxDuration)(CALL, jint seconds) {}
JNIEXPORT void VOIP(doPrepareRecordingVideoMessage)(CALL, jboolean isAvatar, jstring filesDir, jstring sourceDir) {}
JNIEXPORT jboolean VOIP(doCreateAvatarImageWithPicture)(JNIEnv *env, jclass cls, jstring sourceDir,
		jstring picture, jstring avatarDir, jstring animationFile, jstring bundleId) { return JNI_FALSE; }
JNIEXPORT void VOIP(doChangeAvatarTemplate)(CALL, jstring sourceDir) {}
JNIEXPORT void VOIP(doStartRecordingVideoMessage)(CALL, jstring fileName, jint sampleRate) {}
JNIEXPORT void VOIP(doStopRecordingVideoMessage)(CALL) {}
JNIEXPORT void VOIP(doUnprepareRecordingVideoMessage)(CALL) {}
JNIEXPORT void VOIP(doStartPlayingVideoMessage)(CALL, jstring fileName, jboolean withAudio, jint sampleRate) {}
JNIEXPORT void VOIP(doStopPlayingVideoMessage)(CALL, jstring fileName, jboolean remainVideoPreview) {}
JNIEXPORT jint VOIP(doGetVideoMessageDuration)(CALL, jstring fileName) { return 0; }
JNIEXPORT void VOIP(doSetAudioMessageMaxDuration)(CALL, jint seconds) {}
JNIEXPORT void VOIP(doStartRecordingAudioMessage)(CALL, jstring fileName, jint type) {}
JNIEXPORT void VOIP(doStopRecordingAudioMessage)(CALL) {}
JNIEXPORT void VOIP(doStartPlayingAudioMessage)(CALL, jstring fileName) {}
JNIEXPORT void VOIP(doStopPlayingAudioMessage)(CALL) {}
JNIEXPORT jint VOIP(doGetAudioMessageDuration)(CALL, jstring fileName) { return 0; }

/* Face beauty and gauss blur */
JNIEXPORT void VOIP(setFaceBeautyMode)(CALL, jint mode) {}
JNIEXPORT void VOIP(setFaceBeautyLightAndColor)(CALL, jint light, jint color) {}
JNIEXPORT void VOIP(setFaceBeautyTemplateStrength)(CALL, jint strength) {}
JNIEXPORT void VOIP(setFaceBeautyStrength)(CALL, jint strength) {}
JNIEXPORT void VOIP(setGaussBlur)(CALL, jboolean open, jint distance) {}
JNIEXPORT void VOIP(gaussBlurImage)(CALL, jbyteArray data, jint width, jint height, jint distance) {}
JNIEXPORT void VOIP(gaussBlurImagePart)(CALL, jbyteArray data, jint width, jint height, jint distance,
		jint left, jint top, jint right, jint bottom) {}
JNIEXPORT void VOIP(gaussBlurARGB)(CALL, jbyteArray data, jint width, jint height, jint distance,
		jint left, jint top, jint right, jint bottom) {}

/* Information */
JNIEXPORT jstring VOIP(version)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "voip_android stand-in");
}
JNIEXPORT jint VOIP(benchmark)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jobject VOIP(getImage)(JNIEnv *env, jclass cls, jstring path) { return NULL; }

JNIEXPORT jobjectArray VOIP(getVoipSdp)(JNIEnv *env, jclass cls)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	return (*env)->NewObjectArray(env, 2, string, (*env)->NewStringUTF(env, ""));
}

/* Pixel helpers. A YV12 frame is the Y plane, then V, then U, each chroma plane a quarter of Y. */
static int clamp(int v, int low, int high) { return v < low ? low : (v > high ? high : v); }

JNIEXPORT void VOIP(yuv_1to_1rgb565)(JNIEnv *env, jclass cls, jbyteArray rgb565, jbyteArray yv12, jint width, jint height)
{
	if ((*env)->GetArrayLength(env, rgb565) < width * height * 2
			|| (*env)->GetArrayLength(env, yv12) < width * height * 3 / 2)
		return;
	unsigned char *out = (*env)->GetPrimitiveArrayCritical(env, rgb565, NULL);
	unsigned char *in = (*env)->GetPrimitiveArrayCritical(env, yv12, NULL);
	const unsigned char *vPlane = in + width * height;
	const unsigned char *uPlane = vPlane + (width / 2) * (height / 2);
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			int chroma = (y / 2) * (width / 2) + x / 2;
			/* BT.601, video range */
			int c = 298 * (in[y * width + x] - 16), d = uPlane[chroma] - 128, e = vPlane[chroma] - 128;
			int r = clamp((c + 409 * e + 128) >> 8, 0, 255);
			int g = clamp((c - 100 * d - 208 * e + 128) >> 8, 0, 255);
			int b = clamp((c + 516 * d + 128) >> 8, 0, 255);
			int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
			out[2 * (y * width + x)] = pixel & 0xff;
			out[2 * (y * width + x) + 1] = pixel >> 8;
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, yv12, in, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, rgb565, out, 0);
}

/*
 * Resamples one plane horizontally about its centre column: dst x takes the nearest src column to
 * centre + (x - centre) / ratio. Truncation rounds as floor would, since all below 0 clamps to 0.
 */
static void stretch_plane(unsigned char *dst, const unsigned char *src, int width, int height, float ratio)
{
	float centre = (width - 1) / 2.0f;
	for (int x = 0; x < width; x++) {
		int from = clamp((int)(centre + (x - centre) / ratio + 0.5f), 0, width - 1);
		for (int y = 0; y < height; y++)
			dst[y * width + x] = src[y * width + from];
	}
}

JNIEXPORT void VOIP(stretch_1yv12)(JNIEnv *env, jclass cls, jbyteArray dst, jbyteArray src, jint width, jint height, jfloat ratio)
{
	int size = width * height, chromaSize = (width / 2) * (height / 2);
	if ((*env)->GetArrayLength(env, dst) < size + 2 * chromaSize
			|| (*env)->GetArrayLength(env, src) < size + 2 * chromaSize)
		return;
	unsigned char *out = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
	unsigned char *in = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
	stretch_plane(out, in, width, height, ratio);
	stretch_plane(out + size, in + size, width / 2, height / 2, ratio);
	stretch_plane(out + size + chromaSize, in + size + chromaSize, width / 2, height / 2, ratio);
	(*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, dst, out, 0);
}

/* Turns one plane of width x height samples clockwise by quarterTurns; a UV sample is a two-byte pair. */
static void rotate_plane(JNIEnv *env, jbyteArray dst, jbyteArray src, int width, int height, jboolean isUV, int quarterTurns)
{
	int sample = isUV ? 2 : 1;
	if ((*env)->GetArrayLength(env, dst) < width * height * sample
			|| (*env)->GetArrayLength(env, src) < width * height * sample)
		return;
	unsigned char *out = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
	unsigned char *in = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			int to;
			if (quarterTurns == 1)
				to = x * height + (height - 1 - y);
			else if (quarterTurns == 2)
				to = (height - 1 - y) * width + (width - 1 - x);
			else
				to = (width - 1 - x) * height + y;
			memcpy(out + to * sample, in + (y * width + x) * sample, sample);
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
	(*env)->ReleasePrimitiveArrayCritical(env, dst, out, 0);
}

JNIEXPORT void VOIP(yuv_1rotate90)(JNIEnv *env, jclass cls, jbyteArray dst, jbyteArray src, jint width, jint height, jboolean isUV)
{
	rotate_plane(env, dst, src, width, height, isUV, 1);
}
JNIEXPORT void VOIP(yuv_1rotate180)(JNIEnv *env, jclass cls, jbyteArray dst, jbyteArray src, jint width, jint height, jboolean isUV)
{
	rotate_plane(env, dst, src, width, height, isUV, 2);
}
JNIEXPORT void VOIP(yuv_1rotate270)(JNIEnv *env, jclass cls, jbyteArray dst, jbyteArray src, jint width, jint height, jboolean isUV)
{
	rotate_plane(env, dst, src, width, height, isUV, 3);
}

/* The Java audio device: playback reads silence, recorded frames are taken. */
JNIEXPORT jint JAVA_DEVICE(getAudioData)(JNIEnv *env, jobject self, jbyteArray audioData, jint dataSize, jint sampleRate)
{
	jbyte *data = (*env)->GetByteArrayElements(env, audioData, NULL);
	int size = clamp(dataSize, 0, (*env)->GetArrayLength(env, audioData));
	memset(data, 0, size);
	(*env)->ReleaseByteArrayElements(env, audioData, data, 0);
	return dataSize;
}
JNIEXPORT void JAVA_DEVICE(setAudioData)(JNIEnv *env, jobject self, jbyteArray audioData, jint dataSize, jint sampleRate) {}

/* The OpenSL audio device */
JNIEXPORT jboolean OPENSL(OpenSLInit)(JNIEnv *env, jobject self, jint audioSource, jint streamType) { return JNI_TRUE; }
JNIEXPORT void OPENSL(OpenSLUninit)(JNIEnv *env, jobject self) {}
JNIEXPORT void OPENSL(OpenSLStartPlaying)(JNIEnv *env, jobject self) {}
JNIEXPORT void OPENSL(OpenSLStopPlaying)(JNIEnv *env, jobject self) {}
JNIEXPORT void OPENSL(OpenSLStartRecording)(JNIEnv *env, jobject self) {}
JNIEXPORT void OPENSL(OpenSLStopRecording)(JNIEnv *env, jobject self) {}
JNIEXPORT void OPENSL(OpenSLSetLocalFileTest)(JNIEnv *env, jobject self, jboolean isTest, jstring path) {}

/* The GL video render */
JNIEXPORT jlong RENDER(createRender)(JNIEnv *env, jobject self) { return new_handle(); }
JNIEXPORT void RENDER(init)(JNIEnv *env, jobject self, jlong render) {}
JNIEXPORT void RENDER(destroyRender)(JNIEnv *env, jobject self, jlong render) { free_handle(render); }
JNIEXPORT void RENDER(renderDraw)(JNIEnv *env, jobject self, jlong render, jbyteArray yuv, jint width,
		jint height, jint angle, jboolean mirror, jfloat ratio) {}
JNIEXPORT void RENDER(renderResize)(JNIEnv *env, jobject self, jlong render, jint width, jint height) {}
