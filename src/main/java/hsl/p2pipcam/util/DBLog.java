/*
 * Appends timestamped messages to one log file per day under the external log directory, opening
 * and closing the writer on each call so every line reaches disk at once; nothing is written when
 * external storage is not mounted.
 */
package hsl.p2pipcam.util;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DBLog {
	private static FileWriter writer = null;
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
	"yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
	"yyyy-MM-dd");
	public static void writeLoseMesage(String message) {
		if (FileHelper.isSDCardMounted()) {
			try {
				// The file name is the current day formatted as yyyy-MM-dd plus "-log.txt".
				// Reading LOG_PATH also runs FileHelper's static block, which creates the
				// directory first.
				File file = new File(FileHelper.LOG_PATH,
						dateFormat.format(Calendar.getInstance().getTime())
						+ "-log" + ".txt");
				if (!file.exists())
					file.createNewFile();
				writer = new FileWriter(file,true);
				writer.append(dateTimeFormat.format(Calendar.getInstance()
						.getTime())
						+ ":" + message + "\r\n");
				writer.flush();
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
