// Stands in for the sound-wave Wi-Fi pairing library's encoder, which turns the Wi-Fi name and
// password into the symbol string that VoicePlayer sends as tones.
package voice.encoder;

import java.nio.charset.Charset;

public class DataEncoder {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Hex digits of: SSID length byte, SSID in UTF-8, password length byte, password in UTF-8.
	 */
	public static String encodeSSIDWiFi(String ssid, String password) {
		StringBuilder builder = new StringBuilder();
		appendField(builder, ssid.getBytes(Charset.forName("UTF-8")));
		appendField(builder, password.getBytes(Charset.forName("UTF-8")));
		return builder.toString();
	}

	private static void appendField(StringBuilder builder, byte[] bytes) {
		appendByte(builder, bytes.length);
		for (byte b : bytes) {
			appendByte(builder, b);
		}
	}

	private static void appendByte(StringBuilder builder, int b) {
		builder.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
	}
}
