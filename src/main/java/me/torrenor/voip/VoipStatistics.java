/*
 * Plain holder of one snapshot of call statistics in public int fields: audio and video, send and
 * receive side, bitrates, frame size and rate, average and maximum encoding, decoding and pipeline
 * times, lost packets and loss, plus round-trip time. It has no methods, so callers fill and read
 * the fields directly.
 */
package me.torrenor.voip;

public class VoipStatistics {
	public int audioTxBitrate, audioTxAverageEncodingTime, audioTxMaxEncodingTime;
	public int audioTxAveragePipelineTime, audioTxMaxPipelineTime;
	public int audioRxAverageDecodingTime, audioRxMaxDecodingTime;
	public int audioRxAveragePipelineTime, audioRxMaxPipelineTime;
	public int audioRxLostPackets, audioRxPacketLoss;

	public int videoTxWidth, videoTxHeight, videoTxFps, videoTxBitrate, videoTxTotalIDR, videoTxAverageEncodingTime,
			videoTxMaxEncodingTime;
	public int videoTxAveragePipelineTime, videoTxMaxPipelineTime;
	public int videoTxSentBitrate, videoTxTargetBitrate;
    public int videoRxWidth, videoRxHeight, videoRxFps, videoRxBitrate, videoTotalIDR,videoRxAverageDecodingTime,videoRxMaxDecodingTime;
	public int videoRxAveragePipelineTime, videoRxMaxPipelineTime, videoRxLostPackets, videoRxPacketLoss;
	public int videoRxLostUndiscardPackets, videoRxUndiscardPacketLoss;
	public int rtt;
}
