package cn.ixrira.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class PackageComparer {
	protected PackageInfo mNewPkg = null;

	/**
	 * getPackageArchiveInfo returns null for a file it cannot parse, and every comparison then
	 * returns false.
	 */
	public PackageComparer(Context context, File newFile) {
		PackageManager pm = context.getPackageManager();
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
				// compare version names as integers with the dots removed
				int newVer = Integer.parseInt(strNewVer.replaceAll("\\.", ""));
				int oldVer = Integer.parseInt(strOldVer.replaceAll("\\.", ""));
				result = newVer > oldVer;
			} else {
				// Version codes are used only when either side has no version name.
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
				// An uninstalled old package leaves oldPkgInfo null, so the result is false.
				e.printStackTrace();
			}
			result = isVersionNewerThan(oldPkgInfo);
		}

		return result;
	}
}
