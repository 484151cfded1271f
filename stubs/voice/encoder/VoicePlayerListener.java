// Stands in for the sound-wave Wi-Fi pairing library's player callback.
package voice.encoder;

public interface VoicePlayerListener {
	void onPlayStart(VoicePlayer player);

	void onPlayEnd(VoicePlayer player);
}
