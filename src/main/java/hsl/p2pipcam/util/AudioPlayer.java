package hsl.p2pipcam.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the 8 kHz mono 16-bit PCM chunks queued in a CustomBuffer on a background thread.
 */
public class AudioPlayer {
	// The start code the callers put in each PCM chunk's head.
	private static final int START_CODE = 0x00ff00ff;
	private CustomBuffer audioBuffer;
	private Thread playThread;

	public AudioPlayer(CustomBuffer buffer) {
		audioBuffer = buffer;
	}

	public void AudioPlayStart() {
		playThread = new Thread(new PlayRunnable());
		playThread.start();
	}

	/**
	 * The thread ends at once, even while waiting for data, and releases the AudioTrack itself.
	 */
	public void AudioPlayStop() {
		if (playThread != null) {
			// The interrupt wakes RemoveData's wait, which then returns null and ends the play
			// loop.
			playThread.interrupt();
			playThread = null;
		}
	}

	private class PlayRunnable implements Runnable {
		public void run() {
			// The rate, channel and encoding must match the chunks that callers queue.
			int minBufSize = AudioTrack.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// An unsupported format ends the thread before an AudioTrack is made.
			if (minBufSize == AudioTrack.ERROR_BAD_VALUE || minBufSize == AudioTrack.ERROR) {
				return;
			}
			AudioTrack audioTrack;
			try {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						minBufSize * 2, AudioTrack.MODE_STREAM);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return;
			}
			audioTrack.play();
			while (!Thread.currentThread().isInterrupted()) {
				// This blocks until a chunk is queued. Null means the thread was interrupted.
				CustomBufferData data = audioBuffer.RemoveData();
				if (data == null) {
					break;
				}
				// Chunks with any other start code are dropped without being played.
				if (data.head.startcode == START_CODE) {
					// head.length must not exceed data.length.
					audioTrack.write(data.data, 0, data.head.length);
				}
			}
			// The track is stopped and released on this thread, so AudioPlayStop never waits for
			// it.
			audioTrack.stop();
			audioTrack.release();
		}
	}
}
