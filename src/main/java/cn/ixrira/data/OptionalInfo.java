/*
 * Holds one user's optional-list state plus account and sync settings on top of BaseOptionalInfo,
 * and persists it in the db_optionalinfo store. save and load each open a GlobalDBHelper on that
 * store and let the base class handle its own part first. They then write or read this class's six
 * keys in the same helper. load passes each field's current value as the default, so a key that
 * was never written leaves the field as it was. mHasDownload and mHasUpload live only in memory;
 * save does not write them.
 */
package cn.ixrira.data;

import android.content.Context;

import com.gallenia.libs.db.GlobalDBHelper;

public class OptionalInfo extends BaseOptionalInfo {

	public static final String DBNAME_OPTIONALINFO = "db_optionalinfo";
	
	/**
	 * Values for mLastOptionalType; the field starts as TYPE_OPTIONAL and load keeps that when
	 * nothing was stored.
	 */
	public static final int TYPE_OPTIONAL = 0;
	public static final int TYPE_POSITION = 1;
	
	//key
	private final String KEY_NEED_SYNC = "key_need_sync";
	private final String KEY_BUSINESS_ACCOUNT = "key_business_account";
	private final String KEY_BUSINESS_LOGINTYPE = "key_business_logintype";
	private final String KEY_FEEDBACK_ACCOUNT = "key_feedback_account";
	private final String KEY_LAST_OPTIONALTYPE = "key_last_optionaltype";
	private final String KEY_USER_MOBILE = "key_user_mobile";
	
	private boolean mHasDownload = false;
	private boolean mHasUpload = false;
	private boolean mNeedSync = true;
	private String mBusinessAccount = "";
	private int mBusinessLoginType = 0;
	private String mFeedbackAccount = "";
	private int mLastOptionalType = TYPE_OPTIONAL;
	private String mUserMobile = "";
	public OptionalInfo(){
		super();
	}
	
	/**
	 * Resets the optional list, the download and upload flags and the inherited import and account
	 * fields. The sync flag, the business, feedback and mobile fields and the last optional type
	 * keep their values, so a later save still writes them.
	 */
	public void clear(){
		
		this.clearOptionals();
		this.mHasDownload = false;
		this.mHasUpload = false;
		
		this.mHasImport = false;
		this.mLastImportDate = "";
		this.mAccount = "";
		this.mLoginType = 0;
	}
	
	/**
	 * 保存选修信息
	 * */
	public void save(Context context){
		GlobalDBHelper db = new GlobalDBHelper(context,DBNAME_OPTIONALINFO);
		
		// The base part goes into the same helper before this class's keys are added.
		super.save(context, db);
		
		db.setBoolean(KEY_NEED_SYNC, mNeedSync);
		db.setString(KEY_BUSINESS_ACCOUNT, this.mBusinessAccount);
		db.setInt(KEY_BUSINESS_LOGINTYPE, this.mBusinessLoginType);
		db.setString(KEY_FEEDBACK_ACCOUNT, this.mFeedbackAccount);
		// The user mobile is written here so that it survives a restart.
		db.setString(KEY_USER_MOBILE, this.mUserMobile);
		db.setInt(KEY_LAST_OPTIONALTYPE, this.mLastOptionalType);
		
	}
	
	/**
	 * 加载本地选修股票
	 * */
	public void load(Context context){
		GlobalDBHelper db = new GlobalDBHelper(context,DBNAME_OPTIONALINFO);
		
		super.load(context, db);
		
		// Defaults to the in-memory value, which is true on a fresh instance, so an empty store
		// leaves sync on.
		this.mNeedSync = db.getBoolean(KEY_NEED_SYNC, mNeedSync);
		this.mBusinessAccount = db.getString(KEY_BUSINESS_ACCOUNT, this.mBusinessAccount);
		this.mBusinessLoginType = db.getInt(KEY_BUSINESS_LOGINTYPE, this.mBusinessLoginType);
		this.mFeedbackAccount = db.getString(KEY_FEEDBACK_ACCOUNT, this.mFeedbackAccount);
		this.mUserMobile = db.getString(KEY_USER_MOBILE, this.mUserMobile);
		this.mLastOptionalType = db.getInt(KEY_LAST_OPTIONALTYPE, this.mLastOptionalType);
		
	}
	
	public void setBusinessAccount(String account){
		this.mBusinessAccount = account;
	}
	public String getBusinessAccount(){
		return mBusinessAccount;
	}
	public void setBusinessLoginType(int loginType){
		this.mBusinessLoginType = loginType;
	}
	public int getBusinessLoginType(){
		return this.mBusinessLoginType;
	}
	
	/**
	 * Null and the empty string both count as no account.
	 */
	public boolean hasBusinessAccount(){
		return this.mBusinessAccount != null && this.mBusinessAccount.length() > 0;
	}
	
	public void setHasDownload(boolean hasDownload){
		this.mHasDownload = hasDownload;
	}
	public boolean hasDownload(){
		return this.mHasDownload;
	}
	
	public void setHasUpload(boolean hasUpload){
		this.mHasUpload = hasUpload;
	}
	
	public boolean hasUpload(){
		return this.mHasUpload;
	}
	
	public boolean needSync(){
		return this.mNeedSync;
	}
	public void setNeedSync(boolean needSync){
		this.mNeedSync = needSync;
	}
	
	public void setFeedbackAccount(String account){
		this.mFeedbackAccount = account;
	}
	public String getFeedbackAccount(){
		return this.mFeedbackAccount;
	}
	public boolean hasFeedbackAccount(){
		return this.mFeedbackAccount != null && this.mFeedbackAccount.length() > 0; 
	}
	
	public void setUserMobile(String mobile){
		this.mUserMobile = mobile;
	}
	public String getUserMobile(){
		return this.mUserMobile;
	}
	/**
	 * Only a length of exactly 11 counts; a 10-character value returns false here even though
	 * getUserMobile still returns it.
	 */
	public boolean hasUserMobile(){
		return this.mUserMobile != null && this.mUserMobile.length() == 11;
	}
	
	/**
	 * Stored as a plain int with no check that it equals TYPE_OPTIONAL or TYPE_POSITION.
	 */
	public void setLastOptionalType(int type){
		this.mLastOptionalType = type;
	}
	public int getLastOptionalType(){
		return this.mLastOptionalType;
	}
}
