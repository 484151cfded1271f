/*
 * Plays 8 kHz mono 16-bit PCM through an AudioTrack in streaming mode. startPlayAudio opens the
 * track and starts a thread that drains a queue filled by addData. stopPlayAudio releases the
 * track and ends that thread. addData must only be called after startPlayAudio, since the thread
 * is created there.
 */
package hsl.p2pipcam.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import hsl.p2pipcam.bean.AudioDataModel;

import java.util.Vector;

public class MyAudioPlayer {
	private AudioTrack audioTrack = null;
	private boolean isPlayAudio = false;
	private AudioPlayThread audioPlayThread;
	public boolean isPlayAudio() {
		return isPlayAudio;
	}
	public void startPlayAudio() {
		// If the device cannot be opened the flag is false, so the thread started next leaves its
		// loop at once.
		isPlayAudio = initAudioDev();
		audioPlayThread = new AudioPlayThread();
		audioPlayThread.start();
	}
	public synchronized void stopPlayAudio() {
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
		if (audioPlayThread != null) {
			audioPlayThread.stopTask();
		}
	}
	public void addData(AudioDataModel data) {
		audioPlayThread.notify(data);
	}
	public boolean initAudioDev() {
		int minBufSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Buffer size is twice the platform minimum for this format; false means the query
		// reported an error or the constructor rejected the parameters.
		if (minBufSize == AudioTrack.ERROR_BAD_VALUE
				|| minBufSize == AudioTrack.ERROR) {
			return false;
		}
		try {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					minBufSize * 2, AudioTrack.MODE_STREAM);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
		audioTrack.play();
		return true;
	}
	private class AudioPlayThread extends Thread {
		private Vector<AudioDataModel> queue;

		public AudioPlayThread() {
			queue = new Vector<AudioDataModel>();
		}

		public void run() {
			AudioDataModel data;
			while (isPlayAudio) {
				if (!queue.isEmpty()) {
					data = queue.remove(0);
					// Takes the same monitor as stopPlayAudio, so the track cannot be released in
					// the middle of a write.
					synchronized (MyAudioPlayer.this) {
						if (audioTrack != null)
							audioTrack.write(data.getData(), 0, data.getLength());
					}
				}
			}
		}

		public void notify(AudioDataModel data) {
			synchronized (queue) {
				queue.add(data);
			}
		}

		public void stopTask() {
			synchronized (queue) {
				// Clearing the flag ends the run loop after its current pass, and queued data is
				// dropped.
				isPlayAudio = false;
				queue.clear();
			}
		}
	};

}
