package me.torrenor.voip;

/**
 * One video frame as the engine and the camera hand it on: YV12 data of width x height, with the
 * rotation in quarter turns (VoipVideoRender.VIDEO_ROTATION_*).
 */
public class VoipImage {
	/**
	 * YV12 takes width*height*3/2 bytes: 6 for 2x2, 12 for 4x2.
	 */
	public byte[] data;
	public int width, height;
	public boolean isDarkness, isFrontCamera;
	public int rotation;
	public float facelift;
	public int userId;
}
