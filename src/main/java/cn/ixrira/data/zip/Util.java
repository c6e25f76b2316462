/*
 * Gathers unrelated static helpers: splitting text into trimmed pieces, lenient string-to-number
 * parsing, number and date formatting, reading text from the app's assets, Android SDK level
 * checks and prefixed random ids. The methods share no mutable state, and none depends on another
 * being called first. getChannelIdFromAssets hands its stream to closeStream for release. Most
 * failures are caught and printed, and the method returns a default such as 0 or null instead of
 * throwing.
 */
package cn.ixrira.data.zip;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

public class Util {
	private static final boolean NUM_TRANS_DEBUG = true;
	
	/**
	 * At each position, the earliest match among all separators ends the current piece, and every
	 * piece is trimmed. For example, "a, b;c" with {",", ";"} yields [a, b, c], and a separator at
	 * the very end adds a final empty piece.
	 */
	public static ArrayList<String> splitTrimString(String source,
			String[] sepSet) {
		ArrayList<String> result = new ArrayList<String>();

		// starts with 0
		int tempindex, templ, index, tempindex2;
		int sepSetlen = 0;

		index = 0;

		int len = source.length();

		// returns array of strings
		do {
			tempindex2 = -1;
			for (int i = 0; i < sepSet.length; i++) {
				templ = source.indexOf(sepSet[i], index);
				// NOT FOUND
				if (templ == -1) {
					continue;
				}

				// UPDATE INDEX
				if (tempindex2 == -1) {
					tempindex2 = templ;
					sepSetlen = sepSet[i].length();
				} else if (templ < tempindex2) {
					tempindex2 = templ;
					sepSetlen = sepSet[i].length();
				}
			}

			tempindex = tempindex2;

			// When no separator is left, the rest of the string becomes the last piece.
			if (tempindex < 0)
				tempindex = len;

			result.add(source.substring(index, tempindex).trim());

			if (tempindex == len) {
				return result;
			}

			index = tempindex + sepSetlen;

			// The source ended exactly on a separator, so an empty trailing piece is recorded
			// before returning.
			if (index == len) {
				result.add("");
				return result;
			}
		} while (index != len);

		return result;
	}

	/**
	 * Returns the given dimension resource value as an int.
	 * 
	 * @param activity
	 *            The current activity.
	 * @param id
	 *            The resource id.
	 * @return The dimension value in pixels.
	 */
	public static int getTransDimenInt(Activity activity, int id) {
		// The cast drops the fraction, so 10.7 pixels becomes 10.
		return (int) activity.getResources().getDimension(id);
	}

	/**
	 * Returns the given dimension resource value as a float.
	 */
	public static float getTransDimenFloat(Activity activity, int id) {
		return activity.getResources().getDimension(id);
	}

	/**
	 * Single-separator form of the method above: "a,,b," split on "," gives [a, "", b, ""], and an
	 * empty source gives one empty piece.
	 */
	public static ArrayList<String> splitTrimString(String source, String sepSet) {
		// verify parameters
		if (source == null) {
			throw new NullPointerException();
		}
		if (sepSet == null || sepSet.length() < 1) {
			throw new IllegalArgumentException();
		}
		ArrayList<String> result = new ArrayList<String>();
		// starts with 0
		int index = 0;
		int len = source.length();

		int sepSetlen = sepSet.length();

		do {
			int tempindex = source.indexOf(sepSet, index);

			if (tempindex < 0)
				tempindex = len;

			result.add(source.substring(index, tempindex).trim());

			if (tempindex == len) {
				return result;
			}

			index = tempindex + sepSetlen;

			if (index == len) {
				result.add("");
				return result;
			}
		} while (index != len);

		return result;
	}

	/**
	 * Returns 0 for null or unparsable text, so a real 0 and a failed parse look the same to the
	 * caller.
	 */
	public static double getTransStrToDouble(String dstr) {
		double dReturn = 0;
		try {
			dReturn = Double.parseDouble(dstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dReturn;
	}

	public static int getTransStrToInt(String dstr) {
		int dReturn = 0;
		try {
			dReturn = Integer.parseInt(dstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dReturn;
	}

	/**
	 * Keeps at most two decimals and drops trailing zeros, so 3.14159 gives "3.14" and 2.0 gives
	 * "2". DecimalFormat rounds half-even and uses the default locale's decimal separator.
	 */
	public static String CutNumber(double result) {
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(result);
	}

	public static String getFromAssets(AssetManager asset, String fileName)
			throws IOException {
		String Result = "";

		// Lines are joined with their line breaks removed, and the bytes are decoded with the
		// platform default charset.
		InputStreamReader inputReader = new InputStreamReader(asset.open(fileName));
		BufferedReader bufReader = new BufferedReader(inputReader);
		String line = "";
		while ((line = bufReader.readLine()) != null) {
			Result += line;
		}

		return Result;
	}

	public static int getChannelIdFromAssets(Context context) {
		String filename = "compId.txt";
		String posId = "";
		InputStream in = null;
		try {
			in = context.getResources().getAssets().open(filename);
			// The value from available() is taken as the full asset size, so the whole file is
			// read in a single call.
			int lenght = in.available();
			byte[] buffer = new byte[lenght];
			in.read(buffer);
			posId = (EncodingUtils.getString(buffer, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStream(in);
		}

		// A missing asset, empty text or non-numeric content all leave the id at 0.
		int id = 0;
		if (!TextUtils.isEmpty(posId)) {
			try {
				id = Integer.parseInt(posId);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return id;
	}

	/**
	 * Accepts null, and a failed close is logged rather than thrown, so it can be called from
	 * finally blocks.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
            } catch (IOException e) {
				Log.e("", "Could not close stream", e);
			}
		}
	}

	/**
	 * Expects text in the yyyy-MM-dd HH:mm:ss pattern, read in the default time zone, and returns
	 * null when parsing fails.
	 */
	public static Date yyyymmddhhmmssToDate(String fmtDate) {
		String pattern = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		Date date = null;
		try {
			date = sdf.parse(fmtDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Pads 0 to 9 with a leading zero, so 7 becomes "07".
	 */
	private static String roundDigit(int n) {
		return (n < 10) ? "0" + n : "" + n;
	}

	@SuppressWarnings("deprecation")
	public static String dateToMMDDHHMM(Date date) {
		// Date.getMonth is zero-based, hence the +1. The fields are read in the local time zone
		// and joined as MM/dd HH:mm.
		int month = date.getMonth() + 1;
		int day = date.getDate();
		int hour = date.getHours();
		int min = date.getMinutes();

		StringBuilder reval = new StringBuilder();
		reval.append(roundDigit(month)).append("/").append(roundDigit(day))
				.append(" ").append(roundDigit(hour)).append(":")
				.append(roundDigit(min));
		return reval.toString();
	}

	/**
	 * The method is to judge whether it has honeycomb version or above.
	 * 
	 * @return True if Build.VERSION.SDK_INT >= 11.
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * The method is to judge whether it has Gingerbread version or above.
	 * 
	 * @return True if Build.VERSION.SDK_INT >= 9.
	 */
	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * The method is to judge whether it has Eclair MR1 version or above.
	 * 
	 * @return True if Build.VERSION.SDK_INT >= 7.
	 */
	public static boolean hasEclairMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1;
	}
	
	/**
	 * Get random id with prefix.
	 * 
	 * @param channelId  The prefix string.
	 * @return The new random id with prefix.
	 * @throws IllegalArgumentException  The Id is empty.
	 */
	public static String getRandomIdWithPrefix(String channelId) throws IllegalArgumentException {
		if (TextUtils.isEmpty(channelId)) {
			throw new IllegalArgumentException("invalid channel id");
		}
		// Sets the total length of the id: a 3-character prefix gets 16 random digits, and a
		// prefix of 19 or more characters is returned unchanged because restCount is then not
		// positive.
		final int DEF_LENGTH = 19;
		StringBuilder builder = new StringBuilder();
		builder.append(channelId);
		int restCount = DEF_LENGTH - channelId.length();
		// A new Random is created on each call; each digit is drawn from 0 to 9, so ids from
		// different calls may repeat.
		Random rand = new Random();
		for (int i = 0; i < restCount; i++) {
			builder.append(rand.nextInt(10));
		}
		return builder.toString();
	}
}
