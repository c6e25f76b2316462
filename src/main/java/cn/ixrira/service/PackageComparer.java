/*
 * Compares a candidate package, read from an archive file or given directly, with an installed or
 * supplied package by name and version. Every check returns false when either side is missing.
 * Version checks prefer dotted version names over version codes.
 */
package cn.ixrira.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class PackageComparer {
	protected PackageInfo mNewPkg = null;

	public PackageComparer(Context context, File newFile) {
		PackageManager pm = context.getPackageManager();
		// If the archive cannot be parsed, mNewPkg can stay null, and every later check then
		// returns false.
		mNewPkg = pm.getPackageArchiveInfo(newFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
	}

	public PackageComparer(PackageInfo newpkg) {
		mNewPkg = newpkg;
	}

	public boolean isTheSameApp(PackageInfo oldPkg) {
		boolean result = false;

		if (mNewPkg != null && oldPkg != null) {
			result = mNewPkg.packageName.equals(oldPkg.packageName);
		}

		return result;
	}

	public boolean isTheSameApp(String oldPkgName) {
		boolean result = false;

		if (mNewPkg != null && oldPkgName != null) {
			result = mNewPkg.packageName.equals(oldPkgName);
		}

		return result;
	}

	public boolean isVersionNewerThan(PackageInfo oldPkg) {
		boolean result = false;

		if (oldPkg != null && mNewPkg != null) {
			String strNewVer = mNewPkg.versionName;
			String strOldVer = oldPkg.versionName;

			if (strNewVer != null && strOldVer != null) {
				// compare version names numerically, segment by segment
				result = compareVersionNames(strNewVer, strOldVer) > 0;
			} else {
				// Version codes decide only when either version name is null.
				result = mNewPkg.versionCode > oldPkg.versionCode;
			}
		}

		return result;
	}

	public boolean isVersionNewerThan(Context context, String oldPkgName) {
		boolean result = false;

		if (context != null && mNewPkg != null && oldPkgName != null) {
			PackageInfo oldPkgInfo = null;
			try {
				oldPkgInfo = context.getPackageManager().getPackageInfo(oldPkgName, 0);
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// An unknown package leaves oldPkgInfo null, which yields false.
			result = isVersionNewerThan(oldPkgInfo);
		}

		return result;
	}

	/**
	 * Compares segment by segment on leading digits only. In "1.10" against "1.9", the second
	 * segments have 2 digits against 1, so the result is positive. A missing segment counts as
	 * empty, so "1.0" equals "1".
	 */
	private static int compareVersionNames(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = leadingDigits(i < pa.length ? pa[i] : "");
			String sb = leadingDigits(i < pb.length ? pb[i] : "");
			int cmp = sa.length() != sb.length() ? sa.length() - sb.length() : sa.compareTo(sb);
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	/**
	 * Keeps the leading run of digits without leading zeros, so "012beta" gives "12" and "000"
	 * gives an empty string; this lets comparing lengths order the digits numerically.
	 */
	private static String leadingDigits(String s) {
		int end = 0;
		while (end < s.length() && s.charAt(end) >= '0' && s.charAt(end) <= '9') {
			end++;
		}
		int start = 0;
		while (start < end && s.charAt(start) == '0') {
			start++;
		}
		return s.substring(start, end);
	}
}
