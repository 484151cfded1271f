// Stands in for the sound-wave Wi-Fi pairing library's player: it plays a hex symbol string as
// sine tones, one of the given frequencies per symbol, through an AudioTrack. The cameras of
// DeviceSDK that wait for Wi-Fi hear each complete round.
package voice.encoder;

import hsl.p2pipcam.manager.DeviceSDK;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class VoicePlayer {
	private static final int SAMPLE_RATE = 44100;
	private static final int TONE_MILLIS = 50;
	private static final short AMPLITUDE = 16000;

	private int[] freqs;
	private VoicePlayerListener listener;
	private volatile boolean stopped = true;

	/**
	 * freqs[0..15] stand for the hex digits, the last frequency marks the start of each round.
	 */
	public void setFreqs(int[] freqs) {
		this.freqs = freqs;
	}

	public void setListener(VoicePlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Plays text playCount times with muteInterval ms of silence after each round. Blocks until it
	 * is done or stop() is called; onPlayEnd follows only a complete play.
	 */
	public void play(String text, int playCount, int muteInterval) {
		stopped = false;
		int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);
		track.play();
		if (listener != null) {
			listener.onPlayStart(this);
		}
		short[] tone = new short[SAMPLE_RATE * TONE_MILLIS / 1000];
		short[] silence = new short[SAMPLE_RATE * muteInterval / 1000];
		for (int round = 0; round < playCount && !stopped; round++) {
			writeTone(track, tone, freqs[freqs.length - 1]);
			for (int i = 0; i < text.length() && !stopped; i++) {
				writeTone(track, tone, freqs[Character.digit(text.charAt(i), 16)]);
			}
			track.write(silence, 0, silence.length);
			if (!stopped) {
				// Unlike the real player, which only plays sound, this stub passes each complete
				// round straight to DeviceSDK rather than through a microphone.
				DeviceSDK.hearTones(text);
			}
		}
		track.stop();
		track.release();
		boolean complete = !stopped;
		stopped = true;
		if (complete && listener != null) {
			listener.onPlayEnd(this);
		}
	}

	public void stop() {
		stopped = true;
	}

	private void writeTone(AudioTrack track, short[] tone, int freq) {
		for (int n = 0; n < tone.length; n++) {
			tone[n] = (short) (Math.sin(2 * Math.PI * freq * n / SAMPLE_RATE) * AMPLITUDE);
		}
		track.write(tone, 0, tone.length);
	}
}
