/*
 * Builds the log, image and video directory paths under external storage and creates those
 * directories when the class is first loaded. It also saves bitmaps there as JPEG files and loads
 * images back. Saving is guarded by isSDCardMounted. Decoding reads any path and downsamples large
 * files to limit memory.
 */
package hsl.p2pipcam.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件助手类
 */
public class FileHelper {
	/**
	 * 日志、图片、视频存放目录
	 */
	public static final String LOG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/IPcamer/Log/";
	public static final String IMAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/IPcamer/image/";
	public static final String VIDEO_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/IPcamer/video/";
	
	static{
		File logfile = new File(LOG_PATH);
		if (!logfile.exists())
				logfile.mkdirs();
		
		File mfile = new File(IMAGE_PATH);
		if (!mfile.exists())
				mfile.mkdirs();
		
		mfile = new File(VIDEO_PATH);
		if (!mfile.exists())
				mfile.mkdirs();	

	}
	/**
	 * 判断SDCard是否已经被安装
	 */
	public static boolean isSDCardMounted() {				
 		String status = Environment.getExternalStorageState();
		return status.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 保存图片到SD卡
	 */
	public static String savePicture(Bitmap bmp, String imgName) {
		// Returns null without writing when storage is unavailable; otherwise the path is returned
		// even when opening the stream threw, because that exception is only logged.
		if (!isSDCardMounted()) return null;			
		FileOutputStream fos = null;
		File file = new File(IMAGE_PATH);
		if (!file.exists())
			file.mkdirs();
		String imgPath = IMAGE_PATH + "/" + imgName;
		try {				
			fos = new FileOutputStream(imgPath);
			// Quality 100 is the highest JPEG quality, so the file is as large as the encoder
			// produces.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return imgPath;
	}

/**
	 * 获取并读取本地图片
	 */	
	public static Bitmap decodeImage(String path) {
		Bitmap pic = null;
		File file = new File(path);
		// length() gives 0 for a missing file, so the sample size stays 1, the open below fails,
		// and the method returns null.
		long size = file.length();				
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inTempStorage = new byte[32 * 1024];
		// Files of 1 MiB or more are decoded at half width and height, a quarter of the pixels;
		// for example, a 1,200,000-byte file gets inSampleSize 2.
		if (size >= 1024 * 1024)
			opts.inSampleSize = 2;
		else
			opts.inSampleSize = 1;					
		if (fis != null) {
			try {
				// Yields null if the data cannot be decoded; the stream is closed in finally
				// whether decoding succeeds or throws.
				pic = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opts);
			} catch (IOException e) {				
				e.printStackTrace();
			} finally {
				try {
					fis.close();
				} catch (IOException e) {					
					e.printStackTrace();
				}
			}
		}
		return pic;		
	}
	

}
