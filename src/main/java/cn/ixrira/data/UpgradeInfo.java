/*
 * Keeps the details of an offered app upgrade, persists them with GlobalDBHelper under its own
 * store name, and answers whether the offered version is newer and whether a prompt should appear.
 * Versions are compared by parsing them as doubles, so only plain numeric strings take part. An
 * alert type of "0" hides the prompt and "3" marks a forced upgrade.
 */
package cn.ixrira.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.gallenia.libs.db.GlobalDBHelper;

public class UpgradeInfo {
	private String mUpgradeTip = "";//升级提示
	private String mUpgradeUrl = "";
	private String mUpgradeVersion = "";//新版本号
	private String mUpgradeAlertType = "";//升级提醒类型，0不提醒，3强制提醒
	private boolean mNeedShow=true;//是否需要显示升级提示
	
	private final String DBNAME_UPGRADEINFO = "dbname_upgradeinfo";
	private final String KEY_UPGRADE_URL = "key_upgrade_url";
	private final String KEY_UPGRADE_TIP = "key_upgrade_tip";
	private final String KEY_UPGRADE_VERSION = "key_upgrade_version";
	private final String KEY_UPGRADE_ALERTTYPE = "key_upgrade_alerttype";
	private final String KEY_UPGRADE_NEEDSHOW = "key_upgrade_needshow";
	
	public void setUpgradeUrl(String upgradeUrl){
		mUpgradeUrl = upgradeUrl;
	}
	public String getUpgradeUrl(){
		return mUpgradeUrl;
	}
	public void setUpgradeTip(String upgradeTip) {
		this.mUpgradeTip = upgradeTip;
	}
	public String getUpgradeTip() {
		return mUpgradeTip;
	}
	public void setUpgradeVersion(String newVersion){
		mUpgradeVersion = newVersion;
	}
	public void setUpgradeAlertType(String alertType) {
		mUpgradeAlertType = alertType;
	}
	
	//检测新版本
	public boolean isNewerVersion(String newVersion) {
		// Parses the candidate first, so an unparseable candidate returns false even when nothing
		// is stored. With no stored version, any numeric candidate counts as newer; otherwise it
		// must exceed the stored one, e.g. "2.1" against a stored "2.0" gives true.
		try{
			double nNewVer = Double.parseDouble(newVersion);
			if(mUpgradeVersion == null || mUpgradeVersion.length() == 0 ) return true;
			double oldVer = Double.parseDouble(mUpgradeVersion);
			if(nNewVer > oldVer) return true;
		}catch(Exception e){			
		}
		return false;
	}
	
	//是否需要显示更新提示对话框
	public boolean needShow() {
		// Both conditions must hold: clearing mNeedShow or an alert type of "0" suppresses the
		// prompt, while an empty type still allows it.
		return mNeedShow && !"0".equals(mUpgradeAlertType);
	}
	
	//设置是否需要显示更新提示对话框
	public void setNeedShow(boolean bValNeedShow){
		mNeedShow = bValNeedShow;
	}
	
	public boolean isFocusUpgrade() {
		if("3".equals( mUpgradeAlertType ) ) return true;
		return false;
	}
	
	public void save(Context context) {
		GlobalDBHelper helper=new GlobalDBHelper(context,DBNAME_UPGRADEINFO);
		helper.setString(KEY_UPGRADE_ALERTTYPE, mUpgradeAlertType);
		helper.setString(KEY_UPGRADE_VERSION, mUpgradeVersion);
		helper.setString(KEY_UPGRADE_TIP, mUpgradeTip);
		helper.setString(KEY_UPGRADE_URL, mUpgradeUrl);
		helper.setBoolean(KEY_UPGRADE_NEEDSHOW, mNeedShow);
	}
	
	public void load(Context context) {
		// Each read offers the current field as the fallback, so values set before load are what
		// the helper falls back to.
		GlobalDBHelper helper = new GlobalDBHelper(context, DBNAME_UPGRADEINFO);
		mUpgradeAlertType = helper.getString(KEY_UPGRADE_ALERTTYPE, mUpgradeAlertType);
		mUpgradeVersion = helper.getString(KEY_UPGRADE_VERSION, mUpgradeVersion);
		mUpgradeTip = helper.getString(KEY_UPGRADE_TIP, mUpgradeTip );
		mUpgradeUrl = helper.getString(KEY_UPGRADE_URL, mUpgradeUrl);
		mNeedShow = helper.getBoolean(KEY_UPGRADE_NEEDSHOW, mNeedShow);
	}
	
	//检查是否有比当前安装版本更新的版本
	public boolean hasNewVersion(Context context) {
		// Compares the installed package versionName with the stored mUpgradeVersion rather than
		// with an argument; a package that is not found is caught and also yields false.
		boolean bHasNewVersion = false;
		String pkName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packInfo = pm.getPackageInfo(pkName, 0);
			String strVersionName = packInfo.versionName;
			// A versionName that is not a plain number throws NumberFormatException, which is
			// caught here and reports no new version.
			double oldVer = Double.parseDouble(strVersionName);
			// With no stored upgrade version there is nothing to compare, so the result is false.
			if(mUpgradeVersion == null|| mUpgradeVersion.length() == 0){
				return false;
			}
			double nNewVer = Double.parseDouble(mUpgradeVersion);
			if( nNewVer > oldVer ) bHasNewVersion = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return bHasNewVersion;
	}
}
