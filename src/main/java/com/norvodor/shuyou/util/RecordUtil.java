/*
 * Wraps one MediaRecorder that records microphone audio as AMR narrowband at 8000 Hz into the
 * given path.
 */
package com.norvodor.shuyou.util;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * 录音（AMR 格式）
 */
public class RecordUtil {

	private static final int SAMPLE_RATE_IN_HZ = 8000;
	private MediaRecorder mMediaRecorder;
	private String mPath;

	public RecordUtil(String path) {
		mPath = path;
		mMediaRecorder = new MediaRecorder();
	}

	public void start() throws IOException {
		// MediaRecorder needs the setters in this order, source then format then encoder, before
		// prepare and start.
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mMediaRecorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);
		mMediaRecorder.setOutputFile(mPath);
		mMediaRecorder.prepare();
		mMediaRecorder.start();
	}

	public void stop() throws IOException {
		mMediaRecorder.stop();
		// After release the recorder is freed, so this object cannot record again once stop has
		// run.
		mMediaRecorder.release();
	}

	// 当前音量
	public double getAmplitude() {
		return mMediaRecorder.getMaxAmplitude();
	}
}
