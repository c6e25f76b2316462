/*
 * Shows a paged list of trade records for the function id in mFuncId, and lets the user act on a
 * tapped record. initPage builds the list adapter, the empty and load-more helpers and the date
 * bar. initData then maps the function id to a request package id and to the date, today-only and
 * cancel flags, so setFuncId and setShowTitleBar must be called before initData runs. Each resume
 * or refresh clears the list and calls requestRecordsList from position 0. The first successful
 * response fills mLstPairs and mLstGroups, which createHeader and the adapter's getView both read
 * so header cells and row cells line up. A tap on a row opens a cancel confirmation, a
 * confirm-list dialog that sends a follow-up request, another page, or a detail view, depending on
 * the function id.
 */
package cn.ixrira.page.trade;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.NameValueGroup;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.TitleBar;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 交易记录列表页
 */
public class RecordsListPage extends TradeMultiImpl {

    /**
     * List whose adapter is wrapped by mRecordsWrapper; it can carry header views, so a click
     * position must be shifted by the header count before it is used as a data index.
     */
    private ListView mLvRecords = null;
    /**
     * Holds the loaded records as maps keyed by field name; requestData clears it, and onReceive
     * replaces or appends to it depending on the request's start position.
     */
    private Wrapper mRecordsWrapper = null;

    /**
     * Date range bar; initData shows it only for functions that have a date and are not limited to
     * today.
     */
    private LinearLayout mDateBar = null;
    /**
     * Calendars passed to the date chooser; the start one begins seven days before today and the
     * end one at today.
     */
    private Calendar mStartCalendar = null;
    private Calendar mEndCalendar = null;
    private TextView mTvStartDate = null;
    private TextView mTvEndDate = null;
    private TextView mTvQuery = null;

    /**
     * Set once in initPage from the calendars. Requests read the text of mTvStartDate and
     * mTvEndDate instead, so these strings do not follow later date picks.
     */
    private String mStartDate = "";
    private String mEndDate = "";

    /**
     * The empty helper drives the first-page request and offers retry; the more helper drives
     * every later page.
     */
    private InfoEmptyHelper mEmptyHelper = null;
    private InfoMoreHelper mMoreHelper = null;


    // 获取每条记录中需要显示的名字和值
    private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();
    /**
     * Groups pair two record keys (value1, value2) under one header name; when any group exists,
     * rows switch to the grouped layout in getView and createHeader.
     */
    private List<NameValueGroup> mLstGroups = new ArrayList<NameValueGroup>();


    // 是否需要显示时间条
    private boolean mHasDate = false;
    // 是否只显示今天的数据
    private boolean mIsToday = false;
    // 请求包ID
    private short mPackageId = 0;
    // 是否可以撤单
    private boolean mCanCancel = false;
    // 标题栏
    private TitleBar mTitleBar = null;
    /**
     * Read only by initData, so a change after initData has no effect on the title bar.
     */
    private boolean mHasTitleBar = true;

    /**
     * Set in onPageBarMenuCreated; it stays null until the bar menu exists, which is why the list
     * request callbacks check it before switching children.
     */
    private ViewSwitcher mRefreshView = null;



    /**
     * Wires every view and listener; it must run before initData, which sets the visibility of
     * mDateBar and mTitleBar that are found here.
     */
    @Override
    protected void initPage() {
        mLvRecords = (ListView) findViewById(R.id.recordslist_listview);
        // Chooses the action for a tapped row from mCanCancel first, then from the function id;
        // rows that are headers or lie past the loaded data are ignored.
        mLvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {

                // Turns the list position into a data index. Example: with one header view,
                // position 0 gives -1 and returns early, and position 3 gives record 2.
                int i = index - mLvRecords.getHeaderViewsCount();
                if (i < 0 || i >= mRecordsWrapper.getDataCount()) {
                    return;
                }

                // 注意 此处index已经减去了HeaderView的数量
                final Map<String, Object> map = mRecordsWrapper.getItem(i);
                // In the cancel branch the confirm button acts only for function ids 21003 and
                // 21042; for any other id the confirmation closes with no request.
                if (mCanCancel) {
                    // 如果可以撤销 则显示对话框
                    String code = (String) map.get("entrust_no");
                    // The entrust_no value is read by a plain cast, so the message shows "null"
                    // when the record lacks that key.
                    showConfirm("是否确定撤销委托号为:" + code + "的这笔委托?", new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // 股票撤单
                            if ("21003".equals(mFuncId)) {
                                requestCancelStock(map);
                            } else if ("21042".equals(mFuncId)) {
                                requestCancelFund(map);
                            }
                        }
                    });
                } else {
                    // Without cancel, the tapped record's sec_code and sec_name are passed as page
                    // arguments to the page parsed from R.xml.trade_bbentrust.
                    if ("21056".equals(mFuncId)) {
                        String secCode = (String) map.get("sec_code");
                        String secName = (String) map.get("sec_name");
                        PageIntent intent = new PageIntent(RecordsListPage.this, PageUri.parseFromXml(getContext(), R.xml.trade_bbentrust));
                        Bundle data = new Bundle();
                        data.putString("key_goodscode", secCode);
                        data.putString("key_goodsname", secName);
                        intent.setArguments(data);
                        startPage(intent);
                    } else if ("21057".equals(mFuncId)) {
                        String secCode = (String) map.get("sec_code");
                        String secName = (String) map.get("sec_name");
                        String secAcc = (String) map.get("sec_account");
                        String businessDate = (String) map.get("business_date");
                        String expireDate = (String) map.get("expire_date");
                        String aheadInterest = (String) map.get("ahead_annual_rate");
                        String expireFlag = (String) map.get("ex_period_flag");

                        ConfirmListDialog dlg = new ConfirmListDialog(RecordsListPage.this);
                        dlg.setTitle("委托提示");
                        dlg.addPair(new NameValuePair("股东账号", secAcc));
                        dlg.addPair(new NameValuePair("证券名称", secName));
                        dlg.addPair(new NameValuePair("证券代码", secCode));
                        dlg.addPair(new NameValuePair("成交日期", businessDate));
                        dlg.addPair(new NameValuePair("到期日期", expireDate));
                        dlg.addPair(new NameValuePair("提前终止利率", aheadInterest));
                        dlg.addPair(new NameValuePair("自动展期", expireFlag.equals("1") ? "是" : "否"));
                        dlg.setMessage("是否确定提交以上委托?");
                        dlg.setOnOkListener("提前购回", new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                requestBBTermAhead(map);
                            }
                        });
                        dlg.show();
                    } else if ("21058".equals(mFuncId)) {
                        String secCode = (String) map.get("sec_code");
                        String secName = (String) map.get("sec_name");
                        String secAcc = (String) map.get("sec_account");
                        String businessDate = (String) map.get("business_date");
                        String expireDate = (String) map.get("expire_date");
                        String aheadInterest = (String) map.get("ahead_annual_rate");
                        String expireFlag = (String) map.get("ex_period_flag");

                        ConfirmListDialog dlg = new ConfirmListDialog(RecordsListPage.this);
                        dlg.setTitle("委托提示");
                        dlg.addPair(new NameValuePair("股东账号", secAcc));
                        dlg.addPair(new NameValuePair("证券名称", secName));
                        dlg.addPair(new NameValuePair("证券代码", secCode));
                        dlg.addPair(new NameValuePair("成交日期", businessDate));
                        dlg.addPair(new NameValuePair("到期日期", expireDate));
                        dlg.addPair(new NameValuePair("提前终止利率", aheadInterest));
                        dlg.addPair(new NameValuePair("自动展期", expireFlag.equals("1") ? "是" : "否"));
                        dlg.setMessage("是否确定提交以上委托?");
                        dlg.setOnOkListener("续约终止", new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                requestBBTermAutoEx(map);
                            }
                        });
                        dlg.show();
                    } else if ("21106".equals(mFuncId)) {
                        gotoRecordDetail("融券额度详情", mLstPairs, map);
                    } else if ("21111".equals(mFuncId)) {
                        gotoRecordDetail("融券负债明细详情", mLstPairs, map);
                    } else if ("21110".equals(mFuncId)) {
                        gotoRecordDetail("融资负债明细详情", mLstPairs, map);
                    } else if ("21100".equals(mFuncId)) {
                        gotoRecordDetail("公司行为申报结果详情", mLstPairs, map);
                    } else if ("21099".equals(mFuncId)) {
                        gotoRecordDetail("投票申报结果详情", mLstPairs, map);
                    } else if ("21066".equals(mFuncId)) {
                        gotoRecordDetail("担保品划转流水详情", mLstPairs, map);
                    } else {
                        Function function = FunctionFactory.getInstance().createFunction(mFuncId);
                        String funcName = function.getFuncName();
                        gotoRecordDetail(funcName + "详情", mLstPairs, map);
                    }

                }

            }

        });

        // Custom row builder. It fills the fixed name views and then rebuilds the scrolling column
        // strip from mLstPairs and mLstGroups, in the same order and with the same width rule that
        // createHeader uses for the header.
        mRecordsWrapper = new Wrapper(mLvRecords.getAdapter()) {
            @Override
            public View getView(int position, Map<String, Object> item, int resource, View convertView) {
                View v = super.getView(position, item, resource, convertView);
                // Rows are recycled through convertView, so the column strip is emptied first;
                // otherwise a reused row would keep the previous record's cells and gain new ones
                // on top.
                LinearLayout layout = (LinearLayout) v.findViewById(R.id.item_scrollcontent);
                layout.removeAllViews();
                layout.removeAllViewsInLayout();

                // Until the first successful response fills mLstPairs, rows get no columns and
                // keep whatever the base getView produced.
                if (mLstPairs.size() > 0) {
                    TextView tvName = (TextView) v.findViewById(R.id.item_tv_name);
                    TextView tvSubName = (TextView) v.findViewById(R.id.item_tv_subname);

                    // Flat layout: the first pair's key fills the name view, the subname is
                    // hidden, and each remaining pair becomes one cell. String.valueOf turns a
                    // missing key into the text "null".
                    if (mLstGroups.size() == 0) {
                        tvName.setText(String.valueOf(item.get(mLstPairs.get(0).getValue())));
                        tvSubName.setVisibility(View.GONE);

                        // The colour is computed once per record and applied to every plain column
                        // cell of that row.
                        int color = getColor(item);

                        for (int i = 1; i < mLstPairs.size(); i++) {
                            BasicNameValuePair kvpair = mLstPairs.get(i);
                            String content = kvpair.getName();
                            TextView tv = null;
                            // Labels longer than four characters get the subitem2 layout and the
                            // rest get subitem1. Example: 成交价格 has four characters and uses
                            // subitem1, while 委托数量单位 has six and uses subitem2. createHeader
                            // applies the same test so header and row cells match.
                            if (content.length() > 4) {
                                tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem2, layout, false);
                            } else {
                                tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem1, layout, false);
                            }
                            tv.setTextColor(color);

                            Object val = item.get(kvpair.getValue());
                            tv.setText(String.valueOf(val));
                            layout.addView(tv);
                        }
                    } else {
                        // Grouped layout: group 0's two keys fill the name and subname views, and
                        // every later group becomes one two-value cell.
                        NameValueGroup group = mLstGroups.get(0);
                        tvName.setText((String) item.get(group.getValue1()));
                        tvSubName.setText((String) item.get(group.getValue2()));

                        // 添加分组数据
                        for (int i = 1; i < mLstGroups.size(); i++) {
                            // Loop starts at 1 because group 0 is already shown in the name area.
                            group = mLstGroups.get(i);

                            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem3, layout, false);
                            TextView tv1, tv2;
                            tv1 = (TextView) itemView.findViewById(R.id.item_tv_val1);
                            tv1.setText((String) item.get(group.getValue1()));
                            tv2 = (TextView) itemView.findViewById(R.id.item_tv_val2);
                            tv2.setText((String) item.get(group.getValue2()));

                            layout.addView(itemView);
                        }

                        // 添加每条记录的数据
                        int color = getColor(item);
                        // Starts at 0 so every pair is considered; pairs already shown through a
                        // group are then filtered out by the membership test below.
                        for (int i = 0; i < mLstPairs.size(); i++) {
                            BasicNameValuePair kvpair = mLstPairs.get(i);
                            String content = kvpair.getName();
                            String key = kvpair.getValue();

                            // 判断key是否在组里面
                            boolean isInGroup = false;
                            // A key counts as grouped when it equals value1 or value2 of any
                            // group, group 0 included. Example: groups {A,B} and {C,D} with pairs
                            // A..E give name A, subname B, one cell C/D and one plain cell E.
                            for (int j = 0; j < mLstGroups.size(); j++) {
                                NameValueGroup kv = mLstGroups.get(j);
                                if (kv.getValue1().equals(key) || kv.getValue2().equals(key)) {
                                    isInGroup = true;
                                    break;
                                }
                            }

                            if (!isInGroup) {
                                TextView tv = null;
                                if (content.length() > 4) {
                                    tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem2, layout, false);
                                } else {
                                    tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_subitem1, layout, false);
                                }
                                tv.setTextColor(color);


                                Object val = item.get(kvpair.getValue());
                                tv.setText(String.valueOf(val));
                                layout.addView(tv);
                            }
                        }

                    }
                }

                return v;
            }
        };
        // Retry on the empty view restarts from the first page, just like a refresh.
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestData();
            }
        });
        // Load-more asks for the next page starting at the number of records already held.
        // Example: with 20 loaded, startPos is 20, and onReceive appends because the start
        // position is not 0.
        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRecordsList(mRecordsWrapper.getDataCount(), mMoreHelper);
            }
        });

        // 日期相关的内容
        mDateBar = (LinearLayout) findViewById(R.id.recordslist_datebar);
        // Both calendars start at the current moment.
        mStartCalendar = Calendar.getInstance();
        mEndCalendar = Calendar.getInstance();

        mTvStartDate = (TextView) findViewById(R.id.datebar_tv_startdate);
        // Calendar is lenient by default, so a day below 1 rolls back into the previous month.
        // Example: on March 3 the day becomes -4, which resolves to February 24 in a non-leap
        // year.
        int day = mStartCalendar.get(Calendar.DAY_OF_MONTH);
        mStartCalendar.set(Calendar.DAY_OF_MONTH, day - 7); // 设置开始日期为一周之前
        mStartDate = FORMAT_DASH.format(mStartCalendar.getTime());
        mTvStartDate.setText(mStartDate);
        // Tapping a date opens a chooser bound to that date's calendar and text view; the query
        // button then sends a fresh request that reads both texts.
        mTvStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateChooseDlg("yyyy-MM-dd", mStartCalendar, mTvStartDate);
            }
        });
        mTvEndDate = (TextView) findViewById(R.id.datebar_tv_enddate);
        // The end date defaults to today, giving a seven-day range.
        mEndDate = FORMAT_DASH.format(mEndCalendar.getTime());
        mTvEndDate.setText(mEndDate);
        mTvEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateChooseDlg("yyyy-MM-dd", mEndCalendar, mTvEndDate);
            }
        });
        // Query restarts from position 0 with the dates currently shown.
        mTvQuery = (TextView) findViewById(R.id.datebar_tv_query);
        mTvQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                requestData();
            }
        });

        // 标题栏
        mTitleBar = (TitleBar) findViewById(R.id.recordslist_titlebar);
    }

    @Override
    protected void initData() {
        // Each branch sets the package id used by requestRecordsList and the flags that control
        // the date bar and the request fields. An id that matches no branch leaves package id 0
        // and all flags false. mCanCancel is only ever switched on here, except for 21066 which
        // sets it false explicitly.
        if ("21020".equals(mFuncId)) {
            mPackageId = 3607;
            mIsToday = true;
            mHasDate = true;
        } else if ("21021".equals(mFuncId)) {
            mPackageId = 3207;
            mIsToday = true;
            mHasDate = true;
        } else if ("21022".equals(mFuncId)) {
            mPackageId = 3609;
            mIsToday = true;
            mHasDate = true;
        } else if ("21005".equals(mFuncId)) {
            mPackageId = 3205;
            mIsToday = true;
            mHasDate = true;
        } else if ("21048".equals(mFuncId)) {
            mPackageId = 3205;
            mIsToday = false;
            mHasDate = true;
        } else if ("21049".equals(mFuncId)) {
            mPackageId = 3207;
            mIsToday = false;
            mHasDate = true;
        } else if ("21050".equals(mFuncId)) {
            mPackageId = 3209;
            mIsToday = false;
            mHasDate = true;
        } else if ("21051".equals(mFuncId)) {
            mPackageId = 3211;
            mIsToday = false;
            mHasDate = true;
        } else if ("21039".equals(mFuncId)) {
            mPackageId = 3407;
            mIsToday = false;
            mHasDate = false;
        } else if ("21042".equals(mFuncId)) {
            mPackageId = 3405;
            mCanCancel = true;
            mIsToday = true;
            mHasDate = true;
        } else if ("21043".equals(mFuncId)) {
            mPackageId = 3405;
            mIsToday = false;
            mHasDate = true;
        } else if ("21044".equals(mFuncId)) {
            mPackageId = 3403;
            mIsToday = false;
            mHasDate = true;
        } else if ("21045".equals(mFuncId)) {
            mPackageId = 3401;
            mIsToday = false;
            mHasDate = false;
        } else if ("21047".equals(mFuncId)) {
            mPackageId = 3411;
            mIsToday = false;
            mHasDate = false;
        } else if ("21033".equals(mFuncId)) {
            mPackageId = 3231;
            mIsToday = false;
            mHasDate = false;
        } else if ("21034".equals(mFuncId)) {
            mPackageId = 3213;
            mIsToday = false;
            mHasDate = true;
        } else if ("21035".equals(mFuncId)) {
            mPackageId = 3223;
            mIsToday = false;
            mHasDate = true;
        } else if ("21025".equals(mFuncId)) {
            mPackageId = 3221;
            mIsToday = false;
            mHasDate = true;
        } else if ("21030".equals(mFuncId)) {
            mPackageId = 3227;
            mIsToday = true;
            mHasDate = true;
        } else if ("21031".equals(mFuncId)) {
            mPackageId = 3227;
            mIsToday = false;
            mHasDate = true;
        } else if ("21061".equals(mFuncId)) {
            mPackageId = 3859;
            mIsToday = true;
            mHasDate = true;
        } else if ("21062".equals(mFuncId)) {
            mPackageId = 3859;
            mIsToday = false;
            mHasDate = true;
        } else if ("21063".equals(mFuncId)) {
            mPackageId = 3857;
            mIsToday = false;
            mHasDate = true;
        } else if ("21064".equals(mFuncId)) {
            mPackageId = 3853;
            mIsToday = false;
            mHasDate = false;
        } else if ("21056".equals(mFuncId)) {
            mPackageId = 3851;
            mIsToday = false;
            mHasDate = false;
        } else if ("21057".equals(mFuncId)) {
            mPackageId = 3853;
            mIsToday = false;
            mHasDate = false;
        } else if ("21058".equals(mFuncId)) {
            mPackageId = 3853;
            mIsToday = false;
            mHasDate = false;
        } else if ("21059".equals(mFuncId)) {
            mPackageId = 3855;
            mIsToday = false;
            mHasDate = false;
        } else if ("21060".equals(mFuncId)) {
            mPackageId = 3855;
            mIsToday = false;
            mHasDate = false;
            mCanCancel = true;
        } else if ("21070".equals(mFuncId)) {
            mPackageId = 3623;
            mIsToday = false;
            mHasDate = false;
        } else if ("21071".equals(mFuncId)) {
            mPackageId = 3621;
            mIsToday = false;
            mHasDate = false;
        } else if ("21074".equals(mFuncId)) {
            mPackageId = 4201;
            mIsToday = false;
            mHasDate = false;
        } else if ("21077".equals(mFuncId)) {
            mPackageId = 4207;
            mIsToday = false;
            mHasDate = true;
        } else if ("21076".equals(mFuncId)) {
            mPackageId = 4209;
            mIsToday = false;
            mHasDate = true;
        } else if ("21078".equals(mFuncId)) {
            mPackageId = 4213;
            mIsToday = false;
            mHasDate = true;
        } else if ("21104".equals(mFuncId)) {
            mPackageId = 3613;
            mIsToday = false;
            mHasDate = true;
        } else if ("21106".equals(mFuncId)) {
            mPackageId = 3633;
            mIsToday = false;
            mHasDate = true;
        } else if ("21073".equals(mFuncId)) {
            mPackageId = 3611;
            mIsToday = false;
            mHasDate = true;
        } else if ("21110".equals(mFuncId)) {
            mPackageId = 3615;
            mIsToday = false;
            mHasDate = true;
        } else if ("21111".equals(mFuncId)) {
            mPackageId = 3617;
            mIsToday = false;
            mHasDate = true;
        } else if ("21067".equals(mFuncId)) {
            mPackageId = 3607;
            mIsToday = false;
            mHasDate = true;
        } else if ("21068".equals(mFuncId)) {
            mPackageId = 3609;
            mIsToday = false;
            mHasDate = true;
        } else if ("21094".equals(mFuncId)) {
            mPackageId = 4603;
            mIsToday = false;
            mHasDate = true;
        } else if ("21095".equals(mFuncId)) {
            mPackageId = 4601;
            mIsToday = false;
            mHasDate = true;
        } else if ("21096".equals(mFuncId)) {
            mPackageId = 4617;
            mIsToday = false;
            mHasDate = true;
        } else if ("21087".equals(mFuncId)) {
            mPackageId = 4405;
            mIsToday = false;
            mHasDate = true;
        } else if ("21085".equals(mFuncId)) {
            mPackageId = 4401;
            mIsToday = false;
            mHasDate = false;
        } else if ("21086".equals(mFuncId)) {
            mPackageId = 4401;
            mIsToday = false;
            mHasDate = true;
        } else if ("21099".equals(mFuncId)) {
            mPackageId = 4615;
            mIsToday = false;
            mHasDate = false;
        } else if ("21100".equals(mFuncId)) {
            mPackageId = 4627;
            mIsToday = false;
            mHasDate = false;
        } else if ("21066".equals(mFuncId)) {
            mPackageId = 3629;
            mIsToday = false;
            mHasDate = true;
            mCanCancel = false;
        }

        // The date bar shows only when the function uses dates and is not a today-only query;
        // today-only queries send empty dates instead.
        if (mHasDate) {
            mDateBar.setVisibility(mIsToday ? View.GONE : View.VISIBLE);
        } else {
            mDateBar.setVisibility(View.GONE);
        }

        if (mHasTitleBar) {
            mTitleBar.setVisibility(View.VISIBLE);
        } else {
            mTitleBar.setVisibility(View.GONE);
        }
    }

    /**
     * Must be called before initData, which reads mFuncId to choose the package id and the flags.
     */
    public void setFuncId(String funcId) {
        mFuncId = funcId;
    }

    /**
     * 是否显示TitleBar
     *
     * @param hasTitleBar true显示 false不显示
     */
    public void setShowTitleBar(boolean hasTitleBar) {
        // Takes effect only if set before initData.
        mHasTitleBar = hasTitleBar;
    }

    /**
     * Every resume reloads the list from the beginning, so returning from a detail page or a
     * cancel shows fresh data.
     */
    @Override
    protected void onPageResume() {
        super.onPageResume();
        requestData();
    }

    @Override
    public void requestData() {
        // The adapter is cleared and redrawn before the request, so stale rows never show beside
        // the new first page.
        mRecordsWrapper.clearData();
        mRecordsWrapper.notifyDataSetChanged();

        // The empty helper is passed so the first page's loading, empty and retry states appear on
        // the load view rather than in the load-more footer.
        requestRecordsList(0, mEmptyHelper);
    }

    /**
     * 请求列表数据
     *
     * @param startPos 开始位置
     * @param helper   helper
     */
    private void requestRecordsList(final int startPos, AbstractNetworkHelper helper) {
        // These function ids send with business type 9, and every other id uses getBizType(). The
        // send, receive and failure callbacks below are bound to the given network helper.
        byte bizType;
        if ("21070".equals(mFuncId)
                || "21071".equals(mFuncId)
                || "21104".equals(mFuncId)
                || "21106".equals(mFuncId)
                || "21073".equals(mFuncId)
                || "21110".equals(mFuncId)
                || "21111".equals(mFuncId)
                || "21067".equals(mFuncId)
                || "21068".equals(mFuncId)
                || "21066".equals(mFuncId)
                || "21020".equals(mFuncId)
                || "21022".equals(mFuncId)) {
            bizType = 9;
        } else {
            bizType = getBizType();
        }
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // The request body is filled in onSend, and onReceive handles the response.
        tradeManager.sendData(bizType, mPackageId, new PackageProxyImpl(helper) {

            @Override
            public void onSend(TradeDataHelper helper) {
                // The start position goes into the request and is read back in onReceive to decide
                // between replacing and appending the records.
                helper.setStartPosition(startPos);
                // Date fields are sent only for dated functions: empty for today-only queries,
                // otherwise the two date texts converted by formatDateNoDash.
                if (mHasDate) {
                    if (mIsToday) {
                        // 开始、结束日期默认是空的
                        helper.set("start_date", "");
                        helper.set("end_date", "");
                    } else {
                        String startDate = mTvStartDate.getText().toString();
                        String endDate = mTvEndDate.getText().toString();
                        helper.set("start_date", formatDateNoDash(startDate));
                        helper.set("end_date", formatDateNoDash(endDate));
                    }
                }

                // 是否可以撤单
                if (mCanCancel) {
                    // Cancellable lists ask for withdraw_flag 1; functions without cancel send no
                    // withdraw_flag unless their own block below sets one.
                    helper.set("withdraw_flag", "1");
                }

                // The per-function fields are set after the date and withdraw fields. Most send
                // empty strings as filters; a few send fixed values such as qry_type, agr_status
                // or withdraw_flag.
                if ("21057".equals(mFuncId)) {
                    helper.set("sec_account", "");
                    helper.set("sec_code", "");
                    helper.set("expire_flag", "");
                } else if ("21058".equals(mFuncId)) {
                    helper.set("sec_account", "");
                    helper.set("sec_code", "");
                    helper.set("expire_flag", "");
                } else if ("21064".equals(mFuncId)) {
                    helper.set("sec_account", "");
                    helper.set("sec_code", "");
                    helper.set("expire_flag", "");
                } else if ("21056".equals(mFuncId)) {
                    helper.set("sec_code", "");
                } else if ("21059".equals(mFuncId)) {
                    helper.set("sec_code", "");
                    helper.set("qry_type", "1");
                } else if ("21060".equals(mFuncId)) {
                    helper.set("sec_code", "");
                    helper.set("qry_type", "2");
                } else if ("21062".equals(mFuncId)) {
                    helper.set("withdraw_flag", "");
                } else if ("21074".equals(mFuncId)) {
                    // The client id is taken from the user record that UserInfo returns for index
                    // 1.
                    helper.set("client_id", UserInfo.getInstance().getUser(1).getClientId());
                    helper.set("product_no", "");
                } else if ("21077".equals(mFuncId)) {
                    helper.set("market_code", "");
                    helper.set("product_no", "");
                    helper.set("entrust_no", "");
                } else if ("21076".equals(mFuncId)) {
                    helper.set("product_no", "");
                    helper.set("market_code", "");
                } else if ("21078".equals(mFuncId)) {
                    helper.set("market_code", "");
                    helper.set("product_no", "");
                    helper.set("entrust_no", "");
                } else if ("21106".equals(mFuncId)) {
                    helper.set("sec_code", "");
                    helper.set("market_code", "");
                } else if ("21073".equals(mFuncId)) {
                    helper.set("fund_account", "");
                } else if ("21110".equals(mFuncId)
                        || "21111".equals(mFuncId)) {
                    helper.set("sec_code", "");
                    helper.set("market_code", "");
                    helper.set("entrust_type", "");
                    helper.set("cont_status", "");
                } else if ("21067".equals(mFuncId)
                        || "21068".equals(mFuncId)) {
                    helper.set("sec_code", "");
                    helper.set("market_code", "");
                    helper.set("entrust_no", "");
                } else if ("21094".equals(mFuncId)) {
                    helper.set("sec_code", "");
                    helper.set("market_code", "");
                    helper.set("entrust_no", "");
                } else if ("21095".equals(mFuncId)) {
                    helper.set("sec_code", "");
                    helper.set("market_code", "");
                    helper.set("entrust_no", "");
                    helper.set("withdraw_flag", "");
                } else if ("21096".equals(mFuncId)) {
                    helper.set("market_code", "");
                } else if ("21087".equals(mFuncId)) {
                    helper.set("sec_account", "");
                    helper.set("market_code", "");
                    helper.set("sec_code", "");
                    helper.set("agree_no", "");
                    helper.set("agr_status", "");
                    helper.set("entrust_type", "");
                    helper.set("withdraw_flag", "0");
                } else if ("21085".equals(mFuncId)) {
                    helper.set("sec_account", "");
                    helper.set("market_code", "");
                    helper.set("sec_code", "");
                    helper.set("agree_no", "");
                    helper.set("agr_status", "4");
                    helper.set("entrust_type", "");
                    helper.set("withdraw_flag", "");
                    // This function has mHasDate false, so these empty dates are the only date
                    // fields it sends.
                    helper.set("start_date", "");
                    helper.set("end_date", "");
                } else if ("21086".equals(mFuncId)) {
                    helper.set("sec_account", "");
                    helper.set("market_code", "");
                    helper.set("sec_code", "");
                    helper.set("agree_no", "");
                    helper.set("agr_status", "-1");
                    helper.set("entrust_type", "");
                    helper.set("withdraw_flag", "");
                } else if ("21099".equals(mFuncId)) {
                    helper.set("market_code", "");
                    helper.set("sec_account", "");
                    helper.set("sec_code", "");
                    helper.set("start_date", "");
                    helper.set("end_date", "");
                } else if ("21100".equals(mFuncId)) {
                    helper.set("market_code", "");
                    helper.set("sec_account", "");
                    helper.set("sec_code", "");
                    helper.set("com_behav_code", "");
                    helper.set("service_type", "");
                    helper.set("declare_type", "");
                    helper.set("declare_amt", "");
                } else if ("21033".equals(mFuncId)) {
                    helper.set("market_code", "");
                } else if ("21066".equals(mFuncId)) {
                    helper.set("market_code", "");
                    helper.set("sec_code", "");
                    helper.set("withdraw_flag", "");
                } else if ("21005".equals(mFuncId)
                        || "21048".equals(mFuncId)) {
                    helper.set("market_code", "");
                    helper.set("sec_code", "");
                    helper.set("entrust_no", "");
                } else if ("21021".equals(mFuncId)
                        || "21049".equals(mFuncId)) {
                    helper.set("market_code", "");
                    helper.set("sec_code", "");
                    helper.set("entrust_no", "");
                    helper.set("withdraw_flag", "");
                } else if ("21050".equals(mFuncId)) {
                    helper.set("fund_account", "");
                }


            }

            // Calls the base handling first and then shows the failure message as a tip.
            @Override
            public void onRequestFail(String msg) {
                super.onRequestFail(msg);
                showTip(msg);
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                // Calls the base handling first, then checks two levels: a nonzero response code
                // shows the response message, and a nonzero result code shows the result message;
                // only when both are 0 does the list update.
                super.onReceive(helper);

                // 根据应答码ID和结果码ID判断是否交易成功
                int responseId = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();

                if (responseId != 0) {
                    showTip(responseMsg);
                } else {
                    int resultId = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if (resultId != 0) {
                        // 交易失败
                        showTip(resultMsg);
                    } else {
                        // 交易成功
                        // 设置字段名称
                        if (mLstPairs.size() == 0) {
                            // Column definitions come only from the first successful response and
                            // are kept for later pages and refreshes. Since the lists are never
                            // cleared, createHeader runs once and the header is never built twice.
                            mLstPairs.addAll(helper.getKVPairs());
                            if (mLstGroups.size() == 0) {
                                mLstGroups.addAll(helper.getKVGroups());
                            }

                            createHeader();
                        }
                        // Start position 0 means a first page or refresh, so the data is replaced;
                        // any other start position is a load-more page and is appended.
                        if (helper.getStartPosition() == 0) {
                            mRecordsWrapper.updateData(helper.getData());
                        } else {
                            mRecordsWrapper.appendData(helper.getData());
                        }
                        mRecordsWrapper.notifyDataSetChanged();
                        // The footer shows load-more only while the server reports more data, and
                        // its hint compares the total count with the number of records now held.
                        mMoreHelper.showMore(helper.hasMoreData());
                        mMoreHelper.setLoadMoreHint(helper.getTotalCount(), mRecordsWrapper.getDataCount());
                    }
                }
            }


            @Override
            public void onRequestStart() {
                super.onRequestStart();
                // While a request runs the refresh switcher shows child 1; on finish it goes back
                // to child 0, the child with the refresh click listener.
                if (mRefreshView != null)
                    mRefreshView.setDisplayedChild(1);
            }

            @Override
            public void onRequestFinish() {
                super.onRequestFinish();
                if (mRefreshView != null)
                    mRefreshView.setDisplayedChild(0);
            }
        });
    }

    /**
     * 股票委托撤单
     */
    private void requestCancelStock(final Map<String, Object> item) {
        // Sends package 3013 with the tapped record's market, account, entrust number, entrust
        // date and withdraw category, and blocks the page with a progress dialog for the whole
        // request.
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // No network helper is attached, so progress and errors are shown only by this proxy's own
        // overrides.
        tradeManager.sendData((short) 3013, new PackageProxyImpl(null) {
            @Override
            public void onRequestStart() {
                showProgress();
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                int code = helper.getResponseCode();
                String msg = helper.getResponseMsg();

                // Same two-level check as the list request: response code first, then result code;
                // each failure shows its own message.
                if (code != 0) {
                    showTip(msg);
                } else {
                    int resultId = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if (resultId != 0) {
                        // 交易失败
                        showTip(resultMsg);
                    } else {
                        // 交易成功
                        showAlert(resultMsg, new DialogInterface.OnDismissListener() {
                            // Dismissing the success alert reloads the list from position 0, so
                            // the cancelled entrust shows its new state.
                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                // 刷新当前页面
                                requestData();
                            }
                        });
                    }
                }
            }

            @Override
            public void onSend(TradeDataHelper helper) {
                // String.valueOf sends the text "null" for any field the record lacks.
                helper.set("market_code", String.valueOf(item.get("market_code")));
                helper.set("sec_account", String.valueOf(item.get("sec_account")));
                helper.set("entrust_no", String.valueOf(item.get("entrust_no")));
                helper.set("entrust_date", String.valueOf(item.get("entrust_date")));
                helper.set("withdraw_cate", String.valueOf(item.get("withdraw_cate")));
            }

            @Override
            public void onRequestFinish() {
                dismissProgress();
            }


            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
            }

        });
    }

    /**
     * 基金委托撤单
     */
    private void requestCancelFund(final Map<String, Object> item) {
        // Same flow as the stock cancel, but sends package 3307 with the fund fields of the tapped
        // record: ta code and account, entrust number and date, and fund code.
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 3307, new PackageProxyImpl(null) {
            @Override
            public void onRequestStart() {
                showProgress();
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                int code = helper.getResponseCode();
                String msg = helper.getResponseMsg();

                if (code != 0) {
                    showTip(msg);
                } else {
                    int resultId = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if (resultId != 0) {
                        // 交易失败
                        showTip(resultMsg);
                    } else {
                        // 交易成功
                        showAlert(resultMsg, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                // 刷新当前页面
                                requestData();
                            }
                        });
                    }
                }
            }

            @Override
            public void onSend(TradeDataHelper helper) {
                // All values come from the selected record map and are turned to text with
                // String.valueOf.
                helper.set("ta_code", String.valueOf(item.get("ta_code")));
                helper.set("ta_account", String.valueOf(item.get("ta_account")));
                helper.set("entrust_no", String.valueOf(item.get("entrust_no")));
                helper.set("entrust_date", String.valueOf(item.get("entrust_date")));
                helper.set("fund_code", String.valueOf(item.get("fund_code")));
            }

            @Override
            public void onRequestFinish() {
                dismissProgress();
            }


            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
            }

        });
    }

    /**
     * 续约终止交易
     **/
    private void requestBBTermAutoEx(final Map<String, Object> item) {
        // Confirmed from the 续约终止 dialog; it sends package 3809 with the record's code, account,
        // market, business date and business number, and refreshes the list after the success
        // alert is dismissed.
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 3809, new PackageProxyImpl(null) {
            @Override
            public void onRequestStart() {
                showProgress();
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                int code = helper.getResponseCode();
                String msg = helper.getResponseMsg();

                if (code != 0) {
                    showTip(msg);
                } else {
                    int resultId = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if (resultId != 0) {
                        // 交易失败
                        showTip(resultMsg);
                    } else {
                        // 交易成功
                        showAlert(resultMsg, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                // 刷新当前页面
                                requestData();
                            }
                        });
                    }
                }
            }

            @Override
            public void onSend(TradeDataHelper helper) {
                // These are the same five fields that requestBBTermAhead sends; only the package
                // id differs.
                helper.set("sec_code", String.valueOf(item.get("sec_code")));
                helper.set("sec_account", String.valueOf(item.get("sec_account")));
                helper.set("market_code", String.valueOf(item.get("market_code")));
                helper.set("business_date", String.valueOf(item.get("business_date")));
                helper.set("business_no", String.valueOf(item.get("business_no")));
            }

            @Override
            public void onRequestFinish() {
                dismissProgress();
            }


            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
            }

        });
    }

    /**
     * 提前购回交易
     **/
    private void requestBBTermAhead(final Map<String, Object> item) {
        // Confirmed from the 提前购回 dialog; the same flow as requestBBTermAutoEx but it sends
        // package 3803.
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 3803, new PackageProxyImpl(null) {
            @Override
            public void onRequestStart() {
                showProgress();
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                int code = helper.getResponseCode();
                String msg = helper.getResponseMsg();

                if (code != 0) {
                    showTip(msg);
                } else {
                    int resultId = helper.getResultCode();
                    String resultMsg = helper.getResultMsg();
                    if (resultId != 0) {
                        // 交易失败
                        showTip(resultMsg);
                    } else {
                        // 交易成功
                        showAlert(resultMsg, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                // 刷新当前页面
                                requestData();
                            }
                        });
                    }
                }
            }

            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("sec_code", String.valueOf(item.get("sec_code")));
                helper.set("sec_account", String.valueOf(item.get("sec_account")));
                helper.set("market_code", String.valueOf(item.get("market_code")));
                helper.set("business_date", String.valueOf(item.get("business_date")));
                helper.set("business_no", String.valueOf(item.get("business_no")));
            }

            @Override
            public void onRequestFinish() {
                dismissProgress();
            }


            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
            }

        });
    }

    /**
     * 添加页面的HeaderView
     */
    private void createHeader() {
        // Builds the page header from the same ids used inside rows (item_scrollcontent,
        // item_tv_name), appending cells without clearing, so it must run only once; onReceive
        // makes sure of that.
        LinearLayout layout = (LinearLayout) findViewById(R.id.item_scrollcontent);
        // With no pairs the header stays empty, just as rows get no columns.
        if (mLstPairs.size() > 0) {
            // Flat header: the first pair's name heads the name column, and each later pair adds a
            // cell, chosen by the same four-character rule as the row cells.
            if (mLstGroups.size() == 0) {
                TextView tvName = (TextView) findViewById(R.id.item_tv_name);
                tvName.setText(mLstPairs.get(0).getName());

                // Starts at 1 to match getView, where pair 0 fills the name view and not a column.
                for (int i = 1; i < mLstPairs.size(); i++) {
                    BasicNameValuePair kvpair = mLstPairs.get(i);
                    String content = kvpair.getName();
                    TextView tv = null;
                    if (content.length() > 4) {
                        tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem2, layout, false);
                    } else {
                        tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem1, layout, false);
                    }
                    tv.setText(content);
                    layout.addView(tv);
                }
            } else {
                // Grouped header: group 0's name heads the name column, and each later group adds
                // one cell for its two-value row cell.
                NameValueGroup group = mLstGroups.get(0);
                TextView tvName = (TextView) findViewById(R.id.item_tv_name);
                tvName.setText(group.getGroupName());

                // 添加分组表头
                for (int i = 1; i < mLstGroups.size(); i++) {
                    // One header cell per group from index 1, in the same order as the subitem3
                    // cells that getView adds to each row.
                    group = mLstGroups.get(i);
                    String groupName = group.getGroupName();
                    TextView tv = null;
                    if (groupName.length() > 4) {
                        tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem2, layout, false);
                    } else {
                        tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem1, layout, false);
                    }
                    tv.setText(groupName);
                    layout.addView(tv);
                }

                // 添加不在分组中的字段表头
                for (int i = 0; i < mLstPairs.size(); i++) {
                    // Adds header cells only for pairs not referenced by any group, using the same
                    // membership test as getView so the counts of header and row cells match.
                    BasicNameValuePair kvpair = mLstPairs.get(i);
                    String content = kvpair.getName();
                    String key = kvpair.getValue();

                    // 判断key是否在组里面
                    boolean isInGroup = false;
                    for (int j = 0; j < mLstGroups.size(); j++) {
                        NameValueGroup kv = mLstGroups.get(j);
                        if (kv.getValue1().equals(key) || kv.getValue2().equals(key)) {
                            isInGroup = true;
                            break;
                        }
                    }

                    // A skipped pair here is also skipped in every row, which keeps the columns
                    // aligned.
                    if (!isInGroup) {
                        TextView tv = null;
                        if (content.length() > 4) {
                            tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem2, layout, false);
                        } else {
                            tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.trade_recordslist_headeritem1, layout, false);
                        }
                        tv.setText(content);
                        layout.addView(tv);
                    }
                }
            }
        }
    }

    @Override
    public void onPageBarMenuItemSelected(int menuId, BarMenuItem barMenuItem) {
        // Bar item 0 closes the page; every other item id is ignored here.
        int itemId = barMenuItem.getItemId();
        switch (itemId) {
            case 0:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPageBarMenuCreated(int menuId, BarMenu barMenu) {
        // 更改标题
        BarMenuTextItem textItem = (BarMenuTextItem) barMenu.getItemById(1);
        // Bar item 1 shows the title: two function ids get fixed text and every other id uses its
        // FunctionFactory name.
        if ("21106".equals(mFuncId)) {
            textItem.getItemView().setText("融券额度");
        } else if ("21078".equals(mFuncId)) {
            textItem.getItemView().setText("预约赎回记录");
        } else {
            Function function = FunctionFactory.getInstance().createFunction(mFuncId);
            textItem.getItemView().setText(function.getFuncName());
        }
        // 刷新按钮
        BarMenuCustomItem barMenuItem = (BarMenuCustomItem) barMenu.getItemById(2);
        // Bar item 2's custom view is kept as mRefreshView so the list request can switch it
        // between its refresh child and its busy child.
        mRefreshView = (ViewSwitcher) barMenuItem.getCustomView();
        // Only child 0 gets a click listener, so a tap while child 1 is showing sends no new
        // request.
        mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                requestData();
            }
        });
    }

    @Override
    public boolean needPauseAndResumeWhenSwitch() {
        // Answers false to the base page's switch question.
        return false;
    }

}
