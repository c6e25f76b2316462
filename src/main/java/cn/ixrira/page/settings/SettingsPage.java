/*
 * Builds the settings menu, routes each tapped row to a sub-page, dialog or external action, and
 * runs the network speed test dialogs for quote and trade sites. onPageResume rebuilds the row
 * maps on each resume and hands them to the Wrapper around the list view's adapter. The click
 * listener set in initPage dispatches on each row's func_id. For site selection, a dialog fills a
 * row list from ServerInfo and starts one thread per address, each calling nettest. Each thread
 * writes its time into a concurrent map and posts a message. mNettestHandler then copies every
 * known time into the rows, re-sorts them and refreshes the adapter.
 */
package cn.ixrira.page.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.SiteComparator;
import cn.ixrira.data.SiteInfo;
import cn.ixrira.data.UpgradeInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.UpgradeDialog;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.trade.TradeRegistPage;
import cn.ixrira.service.UpgradeService;
import cn.ixrira.utils.SortUtils;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingsPage extends PageImpl {
    private ListView            mLvFuncs = null;
    private Wrapper             mWrapperFuncs = null;
    
    /**
     * Row identifiers stored under the "func_id" key of each menu row map; both the click listener
     * and the Wrapper's getView compare against them.
     */
    private final int FUNC_REGIST = 0;
    private final int FUNC_OPTIONALSYNC = 1;
    private final int FUNC_FUNCSETTINGS = 2;
    private final int FUNC_UPGRADE = 3;
    private final int FUNC_CONTACTUS = 4;
    
    private final int FUNC_QUOTE_CHOOSESITE = 5;
    private final int FUNC_TRADE_CHOOSESITE = 6;
    private final int FUNC_BRANCH = 7;
    private final int FUNC_TRAFFIC = 8;
    private final int FUNC_VERSION_HISTORY = 9;
    private final int FUNC_MARK = 10;
    private final int FUNC_CLEAR_DATA = 11;
    
    /**
     * Keys of the per-site row maps in both speed test dialogs; ITEM_NAME and ITEM_TIME are bound
     * to text views by the SimpleAdapters, ITEM_SITE holds the SiteInfo object used when a row is
     * tapped.
     */
    private String ITEM_ADDRESS = "address";
    private String ITEM_TIME = "time";
    private String ITEM_NAME = "name";
    private String ITEM_TIME_VAL = "time_val";
    private String ITEM_SITE = "site";
    
    /**
     * 交易网络测速
     */
    private SimpleAdapter mTradeSiteAdapter = null;
    /**
     * One map per trade site, filled by showTradeNetTestDlg and mutated only on the handler's
     * thread once results arrive.
     */
    private List<Map<String,Object>> mLstTradeSiteData = new ArrayList<Map<String,Object>>();
    /**
     * The message what-values 0 and 1 tell mNettestHandler whether to refresh the trade rows or
     * the quote rows.
     */
    private int MSG_TRADE_NETTEST = 0;
    /**
     * Address-to-milliseconds results, written by TradeNettestThread workers and read by the
     * handler, hence the concurrent map; cleared at the start of each test round.
     */
    private ConcurrentHashMap<String,Long> mMapTradeTimes = new ConcurrentHashMap<String, Long>();
    
    
    /**
     * 行情网络测速
     */
    private SimpleAdapter mQuoteSiteAdapter = null;
    private List<Map<String,Object>> mLstQuoteSiteData = new ArrayList<Map<String,Object>>();
    private int MSG_QUOTE_NETTEST = 1;
    private ConcurrentHashMap<String,Long> mMapQuoteTimes = new ConcurrentHashMap<String, Long>();
    
    
    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * constructs this page. Worker threads never touch the rows or adapters themselves; every
     * message re-applies all results collected so far, so the order in which threads finish does
     * not matter.
     */
    private Handler mNettestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int what = msg.what;
            if (what == MSG_TRADE_NETTEST) {
                for (int i = 0;i < mLstTradeSiteData.size();i++) {
                    Map<String,Object> map = mLstTradeSiteData.get(i);
                    String address = (String)map.get(ITEM_ADDRESS);
                    // Sites whose thread has not reported yet are skipped and keep their
                    // "connecting" text.
                    if (mMapTradeTimes.containsKey(address)) {
                        long time = mMapTradeTimes.get(address);
                        map.put(ITEM_TIME_VAL, String.valueOf(time));
                        // nettest returns Integer.MAX_VALUE (2147483647) for a run that took over
                        // 5000 ms, shown as "more than 5s", and Long.MAX_VALUE for an early
                        // failure, shown as "server not responding"; any other value is shown as
                        // milliseconds, e.g. 320 becomes "320ms".
                        if (time == 2147483647) {
                            map.put(ITEM_TIME, "大于5s");
                        } else if (time == Long.MAX_VALUE) {
                            map.put(ITEM_TIME, "主站未响应");
                        } else {
                            map.put(ITEM_TIME, time+"ms");
                        }
                    }
                    mTradeSiteAdapter.notifyDataSetChanged();
                }
                // After the values are updated, rows are reordered with SiteComparator, so row
                // indexes change between messages; the dialog click handlers read ITEM_SITE from
                // the tapped index for that reason.
                SortUtils.sort(mLstTradeSiteData, new SiteComparator());
                mTradeSiteAdapter.notifyDataSetChanged();
            } else if (what == MSG_QUOTE_NETTEST) {
                for (int i = 0;i < mLstQuoteSiteData.size();i++) {
                    Map<String,Object> map = mLstQuoteSiteData.get(i);
                    String address = (String)map.get(ITEM_ADDRESS);
                    if (mMapQuoteTimes.containsKey(address)) {
                        long time = mMapQuoteTimes.get(address);
                        map.put(ITEM_TIME_VAL, String.valueOf(time));
                        // Same mapping as the trade branch: Integer.MAX_VALUE means slower than 5
                        // s, Long.MAX_VALUE means the connection failed within 5 s.
                        if (time == 2147483647) {
                            map.put(ITEM_TIME, "大于5s");
                        } else if (time == Long.MAX_VALUE) {
                            map.put(ITEM_TIME, "主站未响应");
                        } else {
                            map.put(ITEM_TIME,time+"ms");
                        }
                    }
                    mQuoteSiteAdapter.notifyDataSetChanged();
                }
                
                SortUtils.sort(mLstQuoteSiteData, new SiteComparator());
                mQuoteSiteAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void initPage() {
        mLvFuncs = (ListView) findViewById(R.id.settings_listview);
        mLvFuncs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int index, long id) {
                // The id comes from the wrapped row map, not from the list position, so reordering
                // rows in onPageResume does not affect dispatch.
                int funcId = (Integer)mWrapperFuncs.getItem(index).get("func_id");
                if (funcId == FUNC_REGIST) {
                    UserInfo userInfo = UserInfo.getInstance();
                    // Registered users only get a tip; otherwise the registration page opens in
                    // the shared frame without a transition animation.
                    if (userInfo.isRegisted()) {
                        showTip("已注册");
                    } else {
                        PageIntent intent = new PageIntent(SettingsPage.this, TradeRegistPage.class);
                        intent.setSupportAnimation(false);
                        startPage(R.id.ixrira_frame, intent);
                    }
                } else if (funcId == FUNC_OPTIONALSYNC) {
                    PageIntent intent = new PageIntent(SettingsPage.this, PageUri.parseFromXml(getContext(), R.xml.page_optionalsync));
                    startPage(R.id.ixrira_frame, intent);
                } else if (funcId == FUNC_FUNCSETTINGS) {
                    PageIntent intent = new PageIntent(SettingsPage.this, PageUri.parseFromXml(getContext(), R.xml.page_funcsettings));
                    startPage(R.id.ixrira_frame, intent);
                } else if (funcId == FUNC_UPGRADE) {
                    // While UpgradeService reports a download in progress, a second upgrade prompt
                    // is suppressed.
                    if (UpgradeService.IsDownloading) {
                        showTip("安装包正在下载中......");
                    } else {
                        showUpgradeDlg();
                    }
                } else if (funcId == FUNC_CONTACTUS) {
                    gotoWebBrowser(R.id.ixrira_frame, "http://mnews.example/wap/news/intro/qsxx/lxwm/8671.html", "联系我们");
                } else if (funcId == FUNC_QUOTE_CHOOSESITE) {
                    showQuoteNetTestDlg();
                } else if (funcId == FUNC_TRADE_CHOOSESITE) {
                    showTradeNetTestDlg();
                } else if (funcId == FUNC_BRANCH) {
                    gotoMap();
                } else if (funcId == FUNC_TRAFFIC) {
                    PageIntent intent = new PageIntent(SettingsPage.this, PageUri.parseFromXml(getContext(), R.xml.page_traffic));
                    startPage(R.id.ixrira_frame, intent);
                } else if (funcId == FUNC_VERSION_HISTORY) {
                    PageIntent intent = new PageIntent(SettingsPage.this, PageUri.parseFromXml(getContext(), R.xml.page_versionhistory));
                    startPage(R.id.ixrira_frame, intent);
                } else if (funcId == FUNC_MARK) {
                    // Opens the app-market page for this package; when no app can handle the
                    // market URI the launch throws, and the catch shows a tip that no app market
                    // is installed.
                    try{  
                        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());  
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);  
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                        startActivity(it);  
                    }catch(Exception e) {  
                        showTip("您尚未安装任何应用市场，无法打赏!");  
                    }  
                } else if (funcId == FUNC_CLEAR_DATA) {
                    PageIntent intent = new PageIntent(SettingsPage.this, PageUri.parseFromXml(getContext(), R.xml.page_cleardata));
                    startPage(R.id.ixrira_frame, intent);
                }
            }
        });
        
        // Wraps whatever adapter the list view already holds; rows are supplied later through
        // updateData in onPageResume.
        mWrapperFuncs = new Wrapper(mLvFuncs.getAdapter()) {
            @Override
            public View getView(final int position, Map<String, Object> entry, int layoutId, View convertView) {
                
                // Background and text color are reset on every bind because convertView may be a
                // recycled row.
                convertView.setBackgroundResource(mItemSelector);
                
                TextView tvFuncName = (TextView)convertView.findViewWithTag("func_name");
                if (tvFuncName != null) {
                    tvFuncName.setTextColor(mTextColor);
                    int funcId = ((Integer)entry.get("func_id")).intValue();
                    // Only the upgrade row gets the "new" icon on its right side, and only while
                    // UpgradeInfo reports a newer version.
                    if (funcId == FUNC_UPGRADE) {
                        DataModule dataModule = DataModule.getInstance();
                        UpgradeInfo upgradeInfo = dataModule.getUpgradeInfo();
                        if (upgradeInfo.hasNewVersion(getContext())) {
                            tvFuncName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_new, 0);
                        } else {
                            tvFuncName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    } else {
                        // Other rows clear compound drawables explicitly, so a recycled view that
                        // once showed the upgrade row does not keep its icon.
                        tvFuncName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
                
                // After styling, the base Wrapper performs the actual data binding and returns the
                // view.
                return super.getView(position, entry, layoutId, convertView);
            }
        }; 
    }
    
    @Override
    protected void initData() {
        // Records a statistics event with the key "CSet" once when the page's data is initialised.
        StatisticsUtils.onEvent(getContext(), "CSet");
    }
    
    @Override
    protected void onPageResume() {
        super.onPageResume();
        
        // The menu is rebuilt on each resume so the registration subtitle reflects any
        // registration made on a sub-page; list order here is display order.
        List<Map<String,Object>> lstData = new ArrayList<Map<String,Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        
        map.put("func_id", FUNC_REGIST);
        map.put("func_name", "手机注册");
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo.isRegisted()) {
            String mobile = userInfo.getClientMobile();
            // Masks the middle of the mobile number: characters 0–2 are kept, "****" replaces
            // indexes 3–6, and the rest from index 7 is kept, e.g. "13800001234" becomes
            // "138****1234".
            String start = mobile.substring(0,3);
            String end = mobile.substring(7);
            map.put("func_subname", "已注册"+start+"****"+end);
        } else {
            map.put("func_subname", "未注册");
        }
        lstData.add(map);
        
        map = new HashMap<String, Object>();
        map.put("func_id", FUNC_FUNCSETTINGS);
        map.put("func_name", "功能设置");
        map.put("func_subname", "");
        lstData.add(map);
        
        map = new HashMap<String, Object>();
        map.put("func_id", FUNC_CLEAR_DATA);
        map.put("func_name", "数据清除");
        map.put("func_subname", "");
        lstData.add(map);
        
        
        map = new HashMap<String, Object>();
        map.put("func_id", FUNC_QUOTE_CHOOSESITE);
        map.put("func_name", "行情站点选择");
        map.put("func_subname", "");
        lstData.add(map);
        
        map = new HashMap<String, Object>();
        map.put("func_id", FUNC_TRADE_CHOOSESITE);
        map.put("func_name", "交易站点选择");
        map.put("func_subname", "");
        lstData.add(map);
        
        map = new HashMap<String, Object>();
        map.put("func_id", FUNC_BRANCH);
        map.put("func_name", "附近营业部");
        map.put("func_subname", "");
        lstData.add(map);
        
        map = new HashMap<String, Object>();
        map.put("func_id", FUNC_TRAFFIC);
        map.put("func_name", "流量统计");
        map.put("func_subname", "");
        lstData.add(map);
        
        map = new HashMap<String, Object>();
        map.put("func_id", FUNC_VERSION_HISTORY);
        map.put("func_name", "我们一直在努力");
        map.put("func_subname", "");
        lstData.add(map);
        
        map = new HashMap<String, Object>();
        map.put("func_id", FUNC_UPGRADE);
        map.put("func_name", "版本更新");
        map.put("func_subname", "");
        lstData.add(map);
        
        map = new HashMap<String, Object>();
        map.put("func_id", FUNC_MARK);
        map.put("func_name", "给个好评");
        map.put("func_subname", "");
        lstData.add(map);
        
        // Replaces the wrapper's data with the freshly built list, then refreshes the view.
        mWrapperFuncs.updateData(lstData);
        mWrapperFuncs.notifyDataSetChanged();
        
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem){
        int itemId = menuitem.getItemId();
        // Menu item 0 closes this page; other items are ignored.
        if (itemId == 0) {
            finish();
        }
    }
    
    
    /**
     * 行情网络测速对话框
     */
    private void showQuoteNetTestDlg() {
        // Order matters here: the dialog is shown, rows are built, the adapter is attached, and
        // only then is the test started, because startQuoteNetTestThread calls
        // notifyDataSetChanged on mQuoteSiteAdapter.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("行情站点测速");
        View view = View.inflate(getActivity(), R.layout.layout_site_dlgview, null);
        builder.setView(view);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                try{
                    // Looks up the private field mShowing declared on the dialog class's
                    // superclass and sets it through reflection; any exception is printed and
                    // ignored, leaving the dialog's normal button behavior in place.
                    Field filed =  dlg.getClass().getSuperclass().getDeclaredField("mShowing");	
                    filed.setAccessible(true);
                    filed.set(dlg, true);//true：可以关闭对话框
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        builder.setNeutralButton("测速", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // Restarts the test for all current rows; the reflective write that follows keeps
                // the dialog open after the neutral button, per the inline comment.
                startQuoteNetTestThread();
                
                try{
                    Field filed =  dlg.getClass().getSuperclass().getDeclaredField("mShowing");	
                    filed.setAccessible(true);
                    filed.set(dlg, false);//false：保持对话框不关闭
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);
        // The quote dialog can be closed with the back key but not by touching outside it.
        dlg.setCancelable(true);
        dlg.show();
        
        ServerInfo srvInfo = ServerInfo.getInstance();
        List<SiteInfo> siteInfos = srvInfo.getSiteInfos("quote");
        final SiteInfo currSiteInfo = ServerInfo.SITE_QUOTE;
        // Rows are rebuilt from ServerInfo each time the dialog opens, so an earlier dialog's
        // results are discarded.
        mLstQuoteSiteData.clear();
        for (int i = 0;i < siteInfos.size();i++) {
            SiteInfo siteInfo = siteInfos.get(i);
            
            Map<String, Object> map = new HashMap<String, Object>();
            // The active site, per SiteInfo.equals against ServerInfo.SITE_QUOTE, gets a
            // "(current)" suffix appended to its name and line.
            if (currSiteInfo.equals(siteInfo)) {
                map.put(ITEM_NAME, siteInfo.mSiteName+siteInfo.mSiteLine+"(当前)");
            } else {
                map.put(ITEM_NAME, siteInfo.mSiteName+siteInfo.mSiteLine);
            }
            map.put(ITEM_ADDRESS, siteInfo.mSiteAddress);
            map.put(ITEM_TIME, "连接中...");
            map.put(ITEM_TIME_VAL, "0");
            map.put(ITEM_SITE, siteInfo);
            
            mLstQuoteSiteData.add(map);
        }
        
        ListView lv = (ListView)view.findViewById(R.id.dlg_listview);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int index, long id) {
                
                // mShowing is set back to true before dismissing, because a previous tap on the
                // neutral button set it to false and the inline comment ties true to being
                // closable.
                try{
                    Field filed =  dlg.getClass().getSuperclass().getDeclaredField("mShowing");	
                    filed.setAccessible(true);
                    filed.set(dlg, true);//true：可以关闭对话框
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // The SiteInfo is read from the row at the tapped index after sorting, so it
                // matches what the user sees.
                SiteInfo currSiteInfo = (SiteInfo)mLstQuoteSiteData.get(index).get(ITEM_SITE);
                SiteInfo siteInfo = ServerInfo.SITE_QUOTE;
                if (siteInfo.equals(currSiteInfo)) {
                    dlg.dismiss();
                } else {
                    dlg.dismiss();
                    showTip("行情站点已切换至"+currSiteInfo.mSiteName+"("+currSiteInfo.mSiteLine+")");
                    // Switching only reassigns the static ServerInfo.SITE_QUOTE after a tip;
                    // re-selecting the current site just closes the dialog.
                    ServerInfo.SITE_QUOTE = currSiteInfo;
                }
            }
            
        });
        mQuoteSiteAdapter = new SimpleAdapter(getActivity(), 
                mLstQuoteSiteData, 
                R.layout.layout_site_dlglistitem,
                new String[]{ITEM_NAME,ITEM_TIME},
                new int[]{R.id.item_tv_name,R.id.item_tv_time});
        lv.setAdapter(mQuoteSiteAdapter);
        
        // The first test round starts automatically when the dialog opens.
        startQuoteNetTestThread();
    }
    
    private void startQuoteNetTestThread() {
        // Results from an earlier round are dropped so the handler shows only times from this run.
        mMapQuoteTimes.clear();
        for (int i = 0;i < mLstQuoteSiteData.size();i++) {
            Map<String,Object> map = mLstQuoteSiteData.get(i);
            map.put(ITEM_TIME, "连接中...");
            // Each row's numeric value is reset to the Integer.MAX_VALUE string before the threads
            // start; the visible text goes back to "connecting".
            map.put(ITEM_TIME_VAL,String.valueOf(Integer.MAX_VALUE));
            
            QuoteNettestThread nettest = new QuoteNettestThread((String)map.get(ITEM_ADDRESS));
            nettest.start();
        }
        mQuoteSiteAdapter.notifyDataSetChanged();
    }
    /**
     * One thread per address: it blocks in nettest for up to about 5.1 s, stores the time in
     * mMapQuoteTimes and posts MSG_QUOTE_NETTEST so the UI work runs on the handler's thread.
     */
    class QuoteNettestThread extends Thread {
        
        private String mAddress = null;
        
        public QuoteNettestThread(String address) {
            mAddress = address;
        }
        
        @Override
        public void run() {
            long currTime = nettest(mAddress);
            
            mMapQuoteTimes.put(mAddress, currTime);
            
            Message msg = new Message();
            msg.what = MSG_QUOTE_NETTEST;
            mNettestHandler.sendMessage(msg);
        }
    }
    
    
    /**
     * 交易网路测速对话框
     */
    private void showTradeNetTestDlg() {
        // Same structure as the quote dialog, but built with getContext() and layouts specific to
        // trade sites.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("交易站点测速");
        View view = View.inflate(getContext(), R.layout.layout_tradelogin_dlgview, null);
        builder.setView(view);
        builder.setPositiveButton("关闭", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                try{
                    Field filed =  dlg.getClass().getSuperclass().getDeclaredField("mShowing");	
                    filed.setAccessible(true);
                    filed.set(dlg, true);//true：可以关闭对话框
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        builder.setNeutralButton("测速", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                startTradeNetTestThread();
                
                try{
                    Field filed =  dlg.getClass().getSuperclass().getDeclaredField("mShowing");	
                    filed.setAccessible(true);
                    filed.set(dlg, false);//false：保持对话框不关闭
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);
        // Unlike the quote dialog, this one cannot be closed with the back key; only its buttons
        // or a row tap close it.
        dlg.setCancelable(false);
        dlg.show();
        
        ServerInfo srvInfo = ServerInfo.getInstance();
        List<SiteInfo> siteInfos = srvInfo.getSiteInfos("trade");
        final SiteInfo currSiteInfo = ServerInfo.SITE_TRADE;
        mLstTradeSiteData.clear();
        for (int i = 0;i < siteInfos.size();i++) {
            SiteInfo siteInfo = siteInfos.get(i);
            
            Map<String, Object> map = new HashMap<String, Object>();
            if (currSiteInfo.equals(siteInfo)) {
                map.put(ITEM_NAME, siteInfo.mSiteName+siteInfo.mSiteLine+"(当前)");
            } else {
                map.put(ITEM_NAME, siteInfo.mSiteName+siteInfo.mSiteLine);
            }
            map.put(ITEM_ADDRESS, siteInfo.mSiteAddress);
            map.put(ITEM_TIME, "连接中...");
            map.put(ITEM_TIME_VAL, "0");
            map.put(ITEM_SITE, siteInfo);
            mLstTradeSiteData.add(map);
        }
        
        ListView lv = (ListView)view.findViewById(R.id.dlg_listview);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int index, long id) {
                
                // The selected site is read before any dialog changes, and is final so the
                // confirmation listener below can assign it.
                final SiteInfo currSiteInfo = (SiteInfo)mLstTradeSiteData.get(index).get(ITEM_SITE);
                
                try{
                    Field filed =  dlg.getClass().getSuperclass().getDeclaredField("mShowing");	
                    filed.setAccessible(true);
                    filed.set(dlg, true);//true：可以关闭对话框
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                UserInfo userInfo = UserInfo.getInstance();
                // When trading is logged in and a different site is chosen, a confirmation dialog
                // warns that switching will log out; the site dialog stays open until the user
                // confirms.
                if (userInfo.isLogined()) {
                    if (ServerInfo.SITE_TRADE.equals(currSiteInfo)) {
                        dlg.dismiss();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("提示");
                        builder.setMessage("您现在交易处于登录状态，如果切换站点，交易将会退出，是否确定切换站点?");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logout happens before the site is reassigned, so the session
                                // ends on the site it was opened on; the dlg dismissed here is the
                                // outer site dialog, because the inner local of that name is
                                // declared after this listener.
                                TradeManager tradeManager = TradeManager.getInstance(getContext());
                                tradeManager.logout();
                                ServerInfo.SITE_TRADE = currSiteInfo;
                                dlg.dismiss();
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        AlertDialog dlg = builder.create();
                        dlg.show();
                    }
                } else {
                    // When not logged in, the site switches at once without a prompt, even if the
                    // same site is tapped again.
                    dlg.dismiss();
                    ServerInfo.SITE_TRADE = currSiteInfo;
                }
            }
            
        });
        // The literal keys "name" and "time" are the same strings as ITEM_NAME and ITEM_TIME, so
        // binding matches the row maps.
        mTradeSiteAdapter = new SimpleAdapter(getContext(), 
                mLstTradeSiteData, 
                R.layout.layout_tradelogin_dlglistitem,
                new String[]{"name","time"},
                new int[]{R.id.item_tv_name,R.id.item_tv_time});
        lv.setAdapter(mTradeSiteAdapter);
        
        startTradeNetTestThread();
    }
    
    /**
     * Same reset-and-spawn sequence as the quote test, using the trade rows and mMapTradeTimes.
     */
    private void startTradeNetTestThread() {
        mMapTradeTimes.clear();
        for (int i = 0;i < mLstTradeSiteData.size();i++) {
            Map<String,Object> map = mLstTradeSiteData.get(i);
            map.put(ITEM_TIME, "连接中...");
            map.put(ITEM_TIME_VAL,String.valueOf(Integer.MAX_VALUE));
            
            TradeNettestThread nettest = new TradeNettestThread((String)map.get(ITEM_ADDRESS));
            nettest.start();
        }
        mTradeSiteAdapter.notifyDataSetChanged();
    }
    /**
     * Worker for one trade address; posts MSG_TRADE_NETTEST after storing its result so the
     * handler refreshes the trade rows.
     */
    class TradeNettestThread extends Thread {
        private String mAddress = null;
        public TradeNettestThread(String address) {
            mAddress = address;
        }
        @Override
        public void run() {
            long currTime = nettest(mAddress);
            
            mMapTradeTimes.put(mAddress, currTime);
            
            Message msg = new Message();
            msg.what = MSG_TRADE_NETTEST;
            mNettestHandler.sendMessage(msg);
        }
    }
    
    /**
     * 检测升级
     */
    private void showUpgradeDlg() {
        // With a newer version, a dialog shows the upgrade tip and its OK button hands the
        // download URL to SecurityHome.doUpgrade; otherwise an alert shows the current version
        // name.
        DataModule dataModule = DataModule.getInstance();
        final UpgradeInfo upgradeInfo = dataModule.getUpgradeInfo();
        if (upgradeInfo.hasNewVersion(getContext())) {
            UpgradeDialog dlg = new UpgradeDialog(SettingsPage.this);
            dlg.setTitle("升级提示");
            dlg.setShowHint(false);
            dlg.setMessage(upgradeInfo.getUpgradeTip());
            dlg.setOnOkListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    SecurityHome.doUpgrade(getContext(), upgradeInfo.getUpgradeUrl());
                }
            });
            dlg.show();
        } else {
            showAlert("您当前使用的版本是V"+ConfigInfo.getVersionName()+"!");
        }
    }
    
    /**
     * 网络测速
     * @param address 测速地址 eg. www.baidu.com
     * @return 测速的时间，超过5s返回2147483647；5s内连接失败返回Long.MAX_VALUE
     */
    public static long nettest(String address) {
        address = "http://" + address;
        
        //连接
        HttpURLConnection urlConnection = null;
        //连接超时时间
        int timeout = 5100;
        //结束时间
        long endTime = 0;
        //超时时间
        int sTime = 5000;
        //起始时间
        long time = System.currentTimeMillis();
        // Connect and read timeouts are 5100 ms, slightly above the 5000 ms threshold, so a
        // connection that times out always lands in the "over 5 s" case.
        try {
            urlConnection = (HttpURLConnection)new URL(address).openConnection();
            urlConnection.setDoInput(false);
            urlConnection.setDoOutput(false);
            // Input and output are disabled and only connect() is called, so what is timed is the
            // connection setup, not a request or response.
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(timeout);
            urlConnection.setConnectTimeout(timeout);
            urlConnection.connect();
            
            endTime = System.currentTimeMillis();
            long offsetTime = endTime - time;
            // A connect taking 320 ms returns 320; one that succeeds after 5200 ms returns
            // Integer.MAX_VALUE.
            if (offsetTime > sTime) {
                endTime = 2147483647;
            } else {
                endTime = offsetTime;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            endTime = System.currentTimeMillis() - time;
            if (endTime < sTime) {
                endTime = Long.MAX_VALUE;
            } else {
                endTime = 2147483647;
            }
        } catch (IOException e) {
            e.printStackTrace();
            endTime = System.currentTimeMillis() - time;
            if (endTime < sTime) {
                endTime = Long.MAX_VALUE;
            } else {
                endTime = 2147483647;
            }
        } catch (Exception e) {
            e.printStackTrace();
            endTime = System.currentTimeMillis() - time;
            if (endTime < sTime) {
                endTime = Long.MAX_VALUE;
            } else {
                endTime = 2147483647;
            }
        } finally {
            // The connection is disconnected in every case once timing is done.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        
        return endTime;
    }
    
    /**
     * Opens the branch list page through the startPage overload that takes no container id, unlike
     * the other entries.
     */
    private void gotoMap() {
        PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_branchlist));
        startPage(intent);
    }
}
