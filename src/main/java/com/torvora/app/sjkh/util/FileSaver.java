/*
 * Writes the whole array over the file after creating missing parent folders; false means an
 * IOException, and save is the same call.
 */
package com.torvora.app.sjkh.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes downloaded data to a file, making its folder first.
 */
public class FileSaver {

	/**
	 * Returns false when the file could not be written.
	 */
	public static boolean saveFile(byte[] data, File file) {
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			// If the folder can't be made, opening the stream throws and the method returns false.
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			Log.e("FileSaver", "cannot write " + file, e);
			return false;
		} finally {
			if (out != null) {
				try {
					// An error on close is ignored, so the result stays as the try set it.
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static boolean save(byte[] data, File file) {
		return saveFile(data, file);
	}
}
