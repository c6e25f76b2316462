/*
 * Runs the trading flow as one module screen. receiveData copies the host intent's extras into the
 * page type, connection type and login type fields, and into global ConfigInfo flags. initModule
 * then sets up the layout and the trading client, and either starts one page in the ixrira_trade
 * container or returns a result and finishes. The route depends first on the page type, then on
 * whether UserInfo reports the user as registered, then on whether it reports them as logged in.
 * initModule reads the fields that receiveData writes, so the extras only take effect if
 * receiveData runs first.
 */
package cn.ixrira;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.TradeInterface;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.trade.ChangePwdHome;
import cn.ixrira.page.trade.TradeLoginPage;
import cn.ixrira.page.trade.TradeRegistPage;
import cn.ixrira.page.trade.TransferHomePage;

import com.gallenia.libs.module.Module;
import com.gallenia.libs.page.PageIntent;

/**
 * 交易模块：未开户则进入开户页，未登录则进入登录页，已登录则进入所请求的功能页
 */
public class TradeModule extends Module implements TradeInterface {
    /**
     * Extra keys read by receiveData; each key is optional and is only applied when present in the
     * bundle.
     */
    public final static String EXTRA_KEY_PAGETYPE = "key_pagetype";
    public final static String EXTRA_KEY_DEBUG = "key_debug";
    public final static String EXTRA_KEY_INNERTEST = "key_innertest";

    /**
     * Page type codes are compared as strings with equals. Any value other than these four is
     * treated like login: it goes to registration or the login page, or returns a result if
     * already logged in.
     */
    public final static String PAGETYPE_LOGIN = "0";// 交易登录
    public final static String PAGETYPE_REGIST = "1000";// 点仓开户
    public final static String PAGETYPE_TRANSFER = "20006";// 银证转账
    public final static String PAGETYPE_CHANGEPWD = "20009";// 密码修改

    public final static String EXTRA_KEY_USERID = "key_userid";// 用户ID
    public final static String EXTRA_KEY_CONNECTTYPE = "key_connecttype";// 连接类型
    public final static String EXTRA_KEY_LOGINTYPE = "key_logintype";// 登录方式

    /**
     * Result code set just before finishing when a logged-in user asked for no specific page.
     */
    public static final int CODE_RESULT = 999;// 返回交易模块的结果码

    /**
     * initModule passes initClient true only for CONNECTTYPE_SOCKET, so any other int, including
     * an unknown one, selects the non-socket client.
     */
    public static final int CONNECTTYPE_HTTP = 0;// 使用http
    public static final int CONNECTTYPE_SOCKET = 1;// 使用socket

    /**
     * Default route when the host sends no page type extra.
     */
    private String mPageType = PAGETYPE_LOGIN;
    private int mConnectType = CONNECTTYPE_HTTP;

    /**
     * Forwarded unchanged as key_logintype in the arguments of every page this module starts.
     */
    private int mLoginType = 0;// 登录方式

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void initData() {
        // Writes a static ConfigInfo field, so the value is visible to every reader of ConfigInfo,
        // not just this module.
        ConfigInfo.G_CHANNEL = "ht5dea86d3f71d7595";
    }

    @Override
    public void initModule() {
        // Android requires window features to be requested before setContentView, otherwise it
        // throws, so this call must stay first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Layout and container ids are looked up by name at runtime, so a module_trade layout and
        // an ixrira_trade view id must exist in the host package.
        setContentView(getResourceId("layout", "module_trade"));
        // 初始化交易数据
        TradeManager.getInstance(getApplicationContext()).initClient(
                mConnectType == CONNECTTYPE_SOCKET);

        // Account opening is checked before user state, so it opens the registration page even for
        // a registered or logged-in user. It is also the only branch that sets key_is_single to
        // true.
        if (PAGETYPE_REGIST.equals(mPageType)) {// 点仓开户

            PageIntent pIntent = new PageIntent(null, TradeRegistPage.class);
            pIntent.setFlags(1);
            pIntent.setSupportAnimation(false);

            Bundle bundle = new Bundle();
            bundle.putBoolean("key_is_single", true);
            bundle.putInt("key_logintype", mLoginType);
            pIntent.setArguments(bundle);

            this.startPage(getResourceId("id", "ixrira_trade"), pIntent);
        } else {

            UserInfo userInfo = UserInfo.getInstance();

            // Unregistered users always land on registration. key_funcid is added only for 20006
            // or 20009; for example, page type "0" starts the page with no key_funcid.
            if (!userInfo.isRegisted()) {
                PageIntent pIntent = new PageIntent(null, TradeRegistPage.class);
                Bundle bundle = new Bundle();
                bundle.putInt("key_logintype", mLoginType);
                if (PAGETYPE_TRANSFER.equals(mPageType)) {
                    bundle.putString("key_funcid", mPageType);
                } else if (PAGETYPE_CHANGEPWD.equals(mPageType)) {
                    bundle.putString("key_funcid", mPageType);
                }
                pIntent.setArguments(bundle);
                pIntent.setFlags(1);
                pIntent.setSupportAnimation(false);
                this.startPage(getResourceId("id", "ixrira_trade"), pIntent);
            } else {
                // Example: page type "20006" with a registered, logged-in user opens
                // TransferHomePage; "20009" opens ChangePwdHome.
                if (userInfo.isLogined()) {// 已经登录

                    if (PAGETYPE_TRANSFER.equals(mPageType)) {// 银证转账
                        PageIntent pIntent = new PageIntent(null,
                                TransferHomePage.class);
                        pIntent.setFlags(1);
                        pIntent.setSupportAnimation(false);
                        Bundle bundle = new Bundle();
                        bundle.putInt("key_logintype", mLoginType);
                        pIntent.setArguments(bundle);
                        this.startPage(getResourceId("id", "ixrira_trade"),
                                pIntent);
                    } else if (PAGETYPE_CHANGEPWD.equals(mPageType)) {
                        PageIntent pIntent = new PageIntent(null,
                                ChangePwdHome.class);
                        pIntent.setFlags(1);
                        pIntent.setSupportAnimation(false);
                        Bundle bundle = new Bundle();
                        bundle.putInt("key_logintype", mLoginType);
                        pIntent.setArguments(bundle);
                        this.startPage(getResourceId("id", "ixrira_trade"),
                                pIntent);
                    } else {
                        // Example: page type "0" with a logged-in user has nothing to show, so 999
                        // is returned to the caller and the screen closes without starting a page.
                        setResult(CODE_RESULT);
                        this.finish();
                    }
                } else {// 进入登录界面
                    // Registered but not logged in: opens the login page, using the same
                    // key_funcid rule as the registration branch.
                    PageIntent pIntent = new PageIntent(null,
                            TradeLoginPage.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("key_logintype", mLoginType);
                    if (PAGETYPE_TRANSFER.equals(mPageType)) {
                        bundle.putString("key_funcid", mPageType);
                    } else if (PAGETYPE_CHANGEPWD.equals(mPageType)) {
                        bundle.putString("key_funcid", mPageType);
                    }
                    pIntent.setArguments(bundle);
                    pIntent.setFlags(1);
                    pIntent.setSupportAnimation(false);
                    this.startPage(getResourceId("id", "ixrira_trade"), pIntent);
                }
            }

        }
    }

    @Override
    public void receiveData(Intent data) {// 从宿主的intent中接受数据
        // A null intent or an intent without extras leaves every field and ConfigInfo flag at its
        // previous value.
        if (null == data) {
            return;
        }
        Bundle bundle = data.getExtras();
        if (bundle == null) {
            return;
        }
        // Bundle.getInt returns 0 when the stored value is not an int, which here means
        // CONNECTTYPE_HTTP.
        if (bundle.containsKey(EXTRA_KEY_CONNECTTYPE)) {
            mConnectType = bundle.getInt(EXTRA_KEY_CONNECTTYPE);
        }

        // The user ID is stored in the UserInfo instance rather than in a field of this module.
        if (bundle.containsKey(EXTRA_KEY_USERID)) {
            String userID = bundle.getString(EXTRA_KEY_USERID);
            UserInfo userInfo = UserInfo.getInstance();
            userInfo.setUserId(userID);
        }

        if (bundle.containsKey(EXTRA_KEY_PAGETYPE)) {
            mPageType = bundle.getString(EXTRA_KEY_PAGETYPE);
        }

        // DEBUG and INNERTEST are static ConfigInfo fields, so these extras change behaviour
        // outside this module too.
        if (bundle.containsKey(EXTRA_KEY_DEBUG)) {
            ConfigInfo.DEBUG = bundle.getBoolean(EXTRA_KEY_DEBUG);
        }

        if (bundle.containsKey(EXTRA_KEY_INNERTEST)) {
            ConfigInfo.INNERTEST = bundle.getBoolean(EXTRA_KEY_INNERTEST);
        }

        if (bundle.containsKey(EXTRA_KEY_LOGINTYPE)) {
            mLoginType = bundle.getInt(EXTRA_KEY_LOGINTYPE);
        }

    }

    /**
     * Looks up a resource by name in the host package; Resources.getIdentifier returns 0 when no
     * such resource exists. Note the argument order swap: callers pass (type, name).
     */
    private int getResourceId(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /* 打开debug */
    public static void debug() {
        // Static, so it can be called without a module instance; it sets the same flag as the
        // key_debug extra with value true.
        ConfigInfo.DEBUG = true;
    }
}
