/*
 * Caches Template objects by key, so each resource or string is parsed only once per process.
 * createFromRaw uses the resource id as a decimal string key and reads the raw resource only when
 * that key is absent, passing the text to createFromString. createFromString parses and stores a
 * new Template; later calls with the same key return the cached one and ignore the new input.
 */
package com.gallenia.libs.template;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TemplateManager {

	private static TemplateManager mInstance = null;
	private Map<String, Template> mMapTemplates = new HashMap<String, Template>();
	private final static int BUFFER_SIZE = 1024;

	private TemplateManager() {

	}

	/**
	 * Creates the shared instance on the first call; every later call returns that same object.
	 */
	public static TemplateManager getInstance() {
		if (null == mInstance) {
			mInstance = new TemplateManager();
		}
		return mInstance;
	}

	public Template createFromRaw(Context context, int resourceId) {
		String keyStr = String.valueOf(resourceId);
		return (mMapTemplates.containsKey(keyStr)) ? mMapTemplates.get(keyStr)
				: createFromString(
						keyStr,
						inputStream2String(context.getResources()
								.openRawResource(resourceId), "UTF-8"));
	}

	public Template createFromString(String key, String inputString) {
		Template template;
		if (mMapTemplates.containsKey(key)) {
			template = mMapTemplates.get(key);
		} else {
			template = new Template();
			template.parseMatches(inputString);
			mMapTemplates.put(key, template);
		}
		return template;
	}

	/**
	 * Reads to end of stream in 1024-byte chunks and decodes all bytes at once, so a multibyte
	 * character split across two chunks stays whole; on an IOException, including an unknown
	 * charset name, it prints the trace and returns null.
	 */
	public static String inputStream2String(InputStream inStream,
			String charsetName) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int len = -1;
		String result = null;
		try {
			while ((len = inStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
				outStream.write(buffer, 0, len);
			}
			result = new String(outStream.toByteArray(), charsetName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
}
