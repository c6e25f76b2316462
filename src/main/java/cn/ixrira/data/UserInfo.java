/*
 * Keeps app-wide user state in one lazily created instance and fronts two account singletons:
 * UserInfoForCT for LOGIN_TRADE and UserInfoForMT for LOGIN_MARGIN. The login checks, setLogin and
 * logout take a login-type code and route to the matching account, while their no-argument forms
 * act on both. save, load and clear handle this class's own fields first, then pass the same call
 * to both accounts. Those fields go to the db_userinfo store, which UserInfoForCT also writes
 * under different key names.
 */
package cn.ixrira.data;

import android.content.Context;

import cn.ixrira.data.pkg.trade.TradeInterface;

import com.gallenia.libs.db.GlobalDBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserInfo implements TradeInterface
{
    /**
     * With LOGIN_NONE, isLogined(int) returns false and setLogin and logout(int) do nothing, yet
     * getUser returns the LOGIN_TRADE account.
     */
    public static final int LOGIN_NONE = 0;
    public static final int LOGIN_TRADE = 1;
    public static final int LOGIN_MARGIN = 2;
    private static UserInfo mInstance = null;
    public static final String USERINFO_DBNAME = "db_userinfo";
    public static int[] ONLINETIMES = new int[] { 5, 10, 15, 30 };
	private final String KEY_ONLINETIME = "key_onlinetime";
	private final String KEY_NEEDONLINETASK = "key_needonlinetask";
	private final String KEY_LASTLOGINEDDAY = "key_lastloginedday";

    private String mClientMobile = "";
    private String mUserId = "";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is both the starting value and the value clear()
     * restores.
     */
    private final int F_ONLINETIME = 30 * 60 * 1000;
    private int mOnlineTime = F_ONLINETIME;
    private boolean mNeedOnlineTask = true;
    private String mLastLoginedDay = "";
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private UserInfo()
    {
    }

    public static UserInfo getInstance()
    {
        if (mInstance == null)
            mInstance = new UserInfo();
        return mInstance;
    }

    // 根据登录类型获取对应的帐户信息
    public AbstractUserInfo getUser(int loginType)
    {
        // Any code other than LOGIN_MARGIN, including unknown ones, falls through to the
        // LOGIN_TRADE account.
        if (loginType == LOGIN_MARGIN)
            return UserInfoForMT.getInstance();
        else
            return UserInfoForCT.getInstance();
    }

    public void setClientMobile(String mobile)
    {
        mClientMobile = mobile;
    }

    public String getClientMobile()
    {
        return mClientMobile;
    }

    // 根据登录类型获取对应帐户是否已登录
    public boolean isLogined(int loginType)
    {
        // Unknown codes leave bRet at false.
        boolean bRet = false;
        if (loginType == LOGIN_TRADE)
            bRet = UserInfoForCT.getInstance().isLogined();
        else if (loginType == LOGIN_MARGIN)
            bRet = UserInfoForMT.getInstance().isLogined();
        return bRet;
    }

    // 获取是否有帐户已登录，普通交易、融资融券任一登录成功都视为true
    public boolean isLogined()
    {
        return UserInfoForCT.getInstance().isLogined() || UserInfoForMT.getInstance().isLogined();
    }

    // 根据登录类型设置帐户已成功登录
    public void setLogin(int loginType)
    {
        // Only marks the chosen account; the other account's state is left as it is.
        if (loginType == LOGIN_TRADE)
            UserInfoForCT.getInstance().setLogin(true);
        else if (loginType == LOGIN_MARGIN)
            UserInfoForMT.getInstance().setLogin(true);
    }

    // 注销两个帐户信息
    public void logout()
    {
        UserInfoForCT.getInstance().logout();
        UserInfoForMT.getInstance().logout();
    }

    // 根据登录类型注销相应的一个帐户
    public void logout(int loginType)
    {
        if (loginType == LOGIN_TRADE)
            UserInfoForCT.getInstance().logout();
        else if (loginType == LOGIN_MARGIN)
            UserInfoForMT.getInstance().logout();
    }

    public boolean isRegisted()
    {
        // Only a length of exactly 11 counts, with no check on digits; null or "" gives false.
        return mClientMobile != null && mClientMobile.length() == 11;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public void setUserId(String userId)
    {
        mUserId = userId;
    }
    
    public void setOnlineTime(int mins)
    {
    	// Stored as milliseconds, so 15 becomes 900,000. Anything above 35,791 minutes overflows
    	// int.
    	mOnlineTime = mins * 60 * 1000;
    }
    
    public int getOnlineTime()
    {
    	return mOnlineTime;
    }
    
    public boolean needOnlineTask()
    {
    	return mNeedOnlineTask;
    }
    
    public void setNeedOnlineTask(boolean isNeed)
    {
    	this.mNeedOnlineTask = isNeed;
    }

    public void save(Context context)
    {
        GlobalDBHelper db = new GlobalDBHelper(context, USERINFO_DBNAME);
        // mUserId is not written here, so it is not restored by load().
        db.setString("client_mobile", mClientMobile);
        db.setInt(KEY_ONLINETIME, mOnlineTime);
        db.setBoolean(KEY_NEEDONLINETASK, mNeedOnlineTask);
        db.setString(KEY_LASTLOGINEDDAY, mLastLoginedDay);
        UserInfoForCT.getInstance().save(context);
        UserInfoForMT.getInstance().save(context);
    }

    public void load(Context context)
    {
        GlobalDBHelper db = new GlobalDBHelper(context, USERINFO_DBNAME);
        // Each read uses the current field value as its default, so a key missing from the store
        // keeps what is already in memory.
        mClientMobile = db.getString("client_mobile", mClientMobile);
        mOnlineTime = db.getInt(KEY_ONLINETIME, mOnlineTime);
        mNeedOnlineTask = db.getBoolean(KEY_NEEDONLINETASK, mNeedOnlineTask);
        mLastLoginedDay = db.getString(KEY_LASTLOGINEDDAY, mLastLoginedDay);
        UserInfoForCT.getInstance().load(context);
        UserInfoForMT.getInstance().load(context);
    }

    // 是否是多种账户登录方式
    public boolean hasMultiLoginType()
    {
        return isLogined(LOGIN_MARGIN) && isLogined(LOGIN_TRADE);
    }
    
    public void setLastLoginedDay(String day)
    {
    	mLastLoginedDay = day;
    }
    
    public String getLastLoginedDay()
    {
    	return mLastLoginedDay;
    }
    
    // 获取当日是否已经登录过
    public boolean hasLoginedToday()
    {
    	// Formats today in the default time zone as yyyy-MM-dd, so it matches only when
    	// setLastLoginedDay was given a string in that same pattern.
    	Date date = Calendar.getInstance().getTime();
    	String currDate = mDateFormat.format(date);
    	return (currDate.equals(mLastLoginedDay));
    }
    
	/**
	 * Resets memory only; the stored values stay until save() is called afterwards.
	 */
	public void clear()
	{
		mClientMobile = "";
		mUserId = "";
		mOnlineTime = F_ONLINETIME;
		mNeedOnlineTask = true;
		mLastLoginedDay = "";
		UserInfoForCT.getInstance().clearLoginData();
		UserInfoForMT.getInstance().clearLoginData();
	}
}
