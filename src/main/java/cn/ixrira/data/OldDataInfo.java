/*
 * Copies settings stored through RmsAdapter and Storage into the shared data objects, and keeps
 * one persisted flag saying whether the optional-stock list still has to be uploaded. load needs a
 * Context: it reads the flag from a GlobalDBHelper database, empties the shared OptionalInfo, then
 * refills it from the stored code list or from its own store. It then sets sync and account, saves
 * OptionalInfo, and adds login accounts and the client mobile to the shared UserInfo. save writes
 * only the upload flag back.
 */
package cn.ixrira.data;

import android.content.Context;

import cn.ixrira.data.old.RmsAdapter;
import cn.ixrira.data.old.Storage;
import cn.ixrira.data.zip.StructResponse;

import com.gallenia.libs.db.GlobalDBHelper;

import java.util.List;

/**
 * 保存旧数据信息
 */
public class OldDataInfo {
	public static final String DBNAME_OPTIONALINFO = "db_olddatainfo";

	private final String KEY_HAS_UPLOAD_OPTIONALS = "key_has_upload_optionals";// 是否已上传到服务器标志位

	public static String SYNC_ACCOUNT = "sync_account";
	private String SYNCHRO_AUTO = "SYNCHRO_AUTO";
	private String STOCK_FREE = "STOCK_FREE";
	private String SCREEN_ON_OR_OFF = "SCREEN_ON_OR_OFF";//屏幕点亮设置，0表示保持屏幕开启，1表示可休眠

	private boolean mHasUploadOptionals = true;// 自选是否已上传到服务器
	private String mPhoneNumber = null;// 安全认证手机号
	private boolean mIsKeepScreenOn = false;	//屏幕点亮设置，true表示保持屏幕开启，false表示可休眠

	public OldDataInfo() {
	}

	public void load(Context context) {
		GlobalDBHelper db = new GlobalDBHelper(context, DBNAME_OPTIONALINFO);
		mHasUploadOptionals = db.getBoolean(KEY_HAS_UPLOAD_OPTIONALS,
				mHasUploadOptionals);

		OptionalInfo info = DataModule.getInstance().getOptionalInfo();
		UserInfo userInfo = DataModule.getInstance().getUserInfo();
		// Cleared before import, so the codes read below replace, rather than add to, what was
		// already held.
		info.clear();

		/**
		 * 读取旧版本UserInfo
		 */
		RmsAdapter rmsInfo = RmsAdapter.get();

		int screenOnorOff = rmsInfo.getInt(SCREEN_ON_OR_OFF,
				DataModule.G_KEEP_SCREEN_ON ? 0 : 1);
		rmsInfo.close();
		mIsKeepScreenOn = screenOnorOff == 0;

		// A stored 0 is turned into 1, so sync is on for 0 or 1 and off for any other value, such
		// as 2.
		int intTmp = rmsInfo.getInt(SYNCHRO_AUTO);
		rmsInfo.close();

		// 默认开启同步
		if (intTmp == 0)
			intTmp = 1;
		info.setNeedSync(intTmp == 1);

		/**
		 * 读取自选股信息
		 */
		byte[] bTmp = rmsInfo.getByteArray(STOCK_FREE);
		rmsInfo.close();

		// With no stored byte array, OptionalInfo loads from its own store and the upload flag
		// keeps its current value.
		if (bTmp == null) {
			info.load(context);
		} else {
			StructResponse resp = new StructResponse(bTmp);
			List<String> lstCode = resp.readList();

			// 如果需要同步，而且有自选股则设置为需要上传到服务器
			if (lstCode.size() > 0) {
				if (info.needSync()) {
					mHasUploadOptionals = false;// 即需要上传
					db.setBoolean(KEY_HAS_UPLOAD_OPTIONALS,
							mHasUploadOptionals);
				}
			}

			info.addAll(lstCode);
		}
		String readAccStr = rmsInfo.getString(SYNC_ACCOUNT);
		rmsInfo.close();

		if (readAccStr != null && readAccStr.length() > 0) {
			if (info.needSync()) {
				info.setAccount(readAccStr);
			}
		}
		info.save(context);

		/**
		 * 读取账号信息
		 */
		Storage sgw = new Storage(context);
		String[][] accGrp = sgw.ENTRUST_ACCOUNTS;

		if (accGrp != null) {
			// Rows are walked from last to first, and each needs at least six elements. Only rows
			// of type "1" become login accounts, always with type "4"; they go to user 2 when the
			// channel is "1" and to user 1 otherwise.
			for (int iLoop = accGrp.length - 1; iLoop >= 0; --iLoop) {
				String[] accInfos = accGrp[iLoop];

				String chan = accInfos[0];
				String acc = accInfos[1];
				String accName = accInfos[2];
				String accType = accInfos[3];
				String pwd = accInfos[4];
				String accSubAcct = accInfos[5];

				if ("1".equals(accType)) {
					LoginAccountInfo lai = new LoginAccountInfo();
					lai.setAccount(accName);
					lai.setAccountType("4");

					if ("1".equals(chan)) {
						AbstractUserInfo userInfoHK = userInfo
								.getUser(2);
						userInfoHK.addLoginAccount(lai);
					} else {
						AbstractUserInfo userInfoNormal = userInfo
								.getUser(1);
						userInfoNormal.addLoginAccount(lai);
					}
				}
			}
		}

		/**
		 * 读取安全认证手机号
		 */
		String[] MOBILE_ACCOUNT_GROUP = sgw.MOBILE_ACCOUNT_QUANSHANG;

		if (MOBILE_ACCOUNT_GROUP != null) {
			mPhoneNumber = MOBILE_ACCOUNT_GROUP[0];

			// mPhoneNumber keeps the first element even when its length is not 11, but only an
			// 11-character number is written to UserInfo and saved.
			if (mPhoneNumber != null && mPhoneNumber.length() == 11) {
				userInfo.setClientMobile(mPhoneNumber);
				userInfo.save(context);
			}

		}
	}

	public void save(Context context) {
		GlobalDBHelper db = new GlobalDBHelper(context, DBNAME_OPTIONALINFO);
		db.setBoolean(KEY_HAS_UPLOAD_OPTIONALS, mHasUploadOptionals);
	}

	public boolean hasUploadOptionals() {
		return mHasUploadOptionals;
	}

	public void setUploadOptionals(boolean isUploadOptionals) {
		mHasUploadOptionals = isUploadOptionals;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public boolean isKeepScreenOn() {
		return mIsKeepScreenOn;
	}

}
