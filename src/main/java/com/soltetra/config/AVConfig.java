/*
 * A plain mutable holder of audio and video session settings with default values; callers read and
 * write the public fields directly.
 */
package com.soltetra.config;

public class AVConfig {
	/**
	 * autoReconnect and encodeMode have no initializer, so they start as false and 0.
	 */
	public boolean autoReconnect;
	public String serverIp = "";
	public String userId = "";
	public String roomId = "";
	public int videoQuality = 1;
	public int audioMode = 0;
	public int videoMode = 0;
	public int bitrate = 100000;
	public int encodeMode;
	public int frameRate = 10;
	public int retryCount = 3;
	public int logLevel = 1;
	public int enableAudio = 1;
	public int enableVideo = 0;
	public int priority = 3;
	public int protocol = 0;
	public int transport = 0;
	public int channelCount = 1;
	public int sampleFormat = 0;
	public int cameraIndex = 1;
	public int rotation = 0;
	public int flipMode = 0;
	public int timeoutSeconds = 5;
	public int threadCount = 3;
	public int bufferSize = 3;

}
