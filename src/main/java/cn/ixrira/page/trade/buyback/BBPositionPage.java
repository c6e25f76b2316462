/*
 * Shows the user's buyback positions as a paged list and lets each row start one of four actions.
 * initPage builds the list, a per-row adapter wrapper and two load helpers. onPageResume calls
 * requestData, which loads from position zero through requestBBPosition with the empty-state
 * helper; the more button loads the next page from the current row count with the more helper. Row
 * buttons either open the entrust page with the row's code and name, or show a confirm dialog
 * whose ok button sends one of three trade requests built from the row map. After any of those
 * three succeeds and its alert is dismissed, the list reloads from zero.
 */
package cn.ixrira.page.trade.buyback;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.InteractDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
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
 * 回购持仓页面
 * 
 */

public class BBPositionPage extends TradeImpl {

    private ListView mLvPosition = null; // 持仓列表
    private Wrapper mPositionWrapper = null; // 持仓列表的包装类
    private InfoEmptyHelper mEmptyHelper = null; // 空信息帮助类
    private InfoMoreHelper mMoreHelper = null; // 更多帮助类
    /**
     * Set to the current time in initPage and shared by every booking dialog opened on this page.
     * It is only the source of the field's initial text and is handed to showDateChooseDlg, so any
     * change made there carries over to dialogs opened later for other rows.
     */
    private Calendar mStartCalendar = null; // 开始日期Calendar

    /**
     * Filled only by the first successful position reply, while the list is still empty, and never
     * cleared, so later pages and refreshes keep the same labels. Until that first success, a
     * tapped row's detail page gets an empty label list.
     */
    private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>(); // 信息类键值对

    /**
     * Builds everything the request callbacks touch: the reply handler in requestBBPosition writes
     * to mPositionWrapper and mMoreHelper, and the row dialogs read mStartCalendar, so all of
     * these are created here.
     */
    protected void initPage() {
        // 初始化日期
        mStartCalendar = Calendar.getInstance();
        // 持仓-列表
        mLvPosition = (ListView) findViewById(R.id.bbposition_listview);
        // 设置项击事件
        mLvPosition.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                // 跳转到持仓详情页面, 参数值为持仓详情, 列表键值对, 点击项持仓数据
                gotoRecordDetail("\u56de\u8d2d\u6301\u4ed3\u8be6\u60c5", mLstPairs, mPositionWrapper.getItem(index));
            }
        });
        // Wraps the ListView's existing adapter. getView runs for each row with that row's map and
        // its view, and it rebinds all four button listeners every time. A recycled view therefore
        // never keeps the listeners of the row it showed before.
        mPositionWrapper = new Wrapper(mLvPosition.getAdapter()) {

            @SuppressWarnings("unchecked")
            @Override
            public View getView(int position, Map<String, Object> map, int layoutId, View view) {
                // 取证券代码和名称
                final String secCode = (String) map.get("sec_code");
                final String secName = (String) map.get("sec_name");
                TextView tvBuy = (TextView) view.findViewById(R.id.item_tv_buy);
                tvBuy.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // 跳转到回购委托页面
                        PageIntent intent = new PageIntent(BBPositionPage.this, PageUri.parseFromXml(getContext(),
                                R.xml.trade_bbentrust));
                        // Same two bundle keys and the same entrust page as the product page's buy
                        // button.
                        Bundle bundle = new Bundle();
                        bundle.putString("key_goodscode", secCode);
                        bundle.putString("key_goodsname", secName);
                        intent.setArguments(bundle);
                        startPage(intent);
                    }
                });

                // 提前购回按钮
                TextView tvTQGH = (TextView) view.findViewById(R.id.item_tv_tqgh);
                tvTQGH.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // map is the one captured when this row was last bound, so these values
                        // belong to the row the user sees.
                        String goodsCode = (String) map.get("sec_code");
                        String goodsName = (String) map.get("sec_name");
                        String secAccount = (String) map.get("sec_account");
                        String businessDate = (String) map.get("business_date");
                        String date = (String) map.get("expire_date");
                        String aheadRate = (String) map.get("ahead_annual_rate");
                        String autoFlag = (String) map.get("ex_period_flag");

                        // Nothing is sent until the dialog's ok button is pressed; closing the
                        // dialog any other way sends no request.
                        ConfirmListDialog dlg = new ConfirmListDialog(BBPositionPage.this);
                        dlg.setTitle("\u59d4\u6258\u63d0\u793a");
                        dlg.addPair(new NameValuePair("\u80a1\u4e1c\u8d26\u53f7", secAccount));
                        dlg.addPair(new NameValuePair("\u8bc1\u5238\u540d\u79f0", goodsName));
                        dlg.addPair(new NameValuePair("\u8bc1\u5238\u4ee3\u7801", goodsCode));
                        dlg.addPair(new NameValuePair("\u6210\u4ea4\u65e5\u671f", businessDate));
                        dlg.addPair(new NameValuePair("\u5230\u671f\u65e5\u671f", date));
                        dlg.addPair(new NameValuePair("\u63d0\u524d\u7ec8\u6b62\u5229\u7387", aheadRate));
                        // An ex_period_flag of "1" shows the first of the two texts; any other
                        // value shows the second.
                        dlg.addPair(new NameValuePair("\u81ea\u52a8\u5c55\u671f", autoFlag.equals("1") ? "\u662f" : "\u5426"));
                        dlg.setMessage("\u662f\u5426\u786e\u5b9a\u63d0\u4ea4\u4ee5\u4e0a\u59d4\u6258?");
                        // The whole row map is passed on, not just the values shown, because the
                        // request also sends market_code and business_no, which the dialog does
                        // not display.
                        dlg.setOnOkListener("\u63d0\u524d\u8d2d\u56de", new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                // 提前购回请求
                                requestBBTermAhead(map);

                            }
                        });
                        dlg.show();
                    }
                });

                // 续约终止
                TextView tvXYZZ = (TextView) view.findViewById(R.id.item_tv_xyzz);
                // Same confirm dialog as the early-buyback button. Only the ok label and the
                // request sent (requestBBTermAutoEx) differ.
                tvXYZZ.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        String goodsCode = (String) map.get("sec_code");
                        String goodsName = (String) map.get("sec_name");
                        String secAccount = (String) map.get("sec_account");
                        String businessDate = (String) map.get("business_date");
                        String date = (String) map.get("expire_date");
                        String aheadRate = (String) map.get("ahead_annual_rate");
                        String autoFlag = (String) map.get("ex_period_flag");

                        ConfirmListDialog dlg = new ConfirmListDialog(BBPositionPage.this);
                        dlg.setTitle("\u59d4\u6258\u63d0\u793a");
                        dlg.addPair(new NameValuePair("\u80a1\u4e1c\u8d26\u53f7", secAccount));
                        dlg.addPair(new NameValuePair("\u8bc1\u5238\u540d\u79f0", goodsName));
                        dlg.addPair(new NameValuePair("\u8bc1\u5238\u4ee3\u7801", goodsCode));
                        dlg.addPair(new NameValuePair("\u6210\u4ea4\u65e5\u671f", businessDate));
                        dlg.addPair(new NameValuePair("\u5230\u671f\u65e5\u671f", date));
                        dlg.addPair(new NameValuePair("\u63d0\u524d\u7ec8\u6b62\u5229\u7387", aheadRate));
                        dlg.addPair(new NameValuePair("\u81ea\u52a8\u5c55\u671f", autoFlag.equals("1") ? "\u662f" : "\u5426"));
                        dlg.setMessage("\u662f\u5426\u786e\u5b9a\u63d0\u4ea4\u4ee5\u4e0a\u59d4\u6258?");
                        dlg.setOnOkListener("\u7eed\u7ea6\u7ec8\u6b62", new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                // 续约终止请求
                                requestBBTermAutoEx(map);

                            }
                        });
                        dlg.show();
                    }
                });

                // 大额提前购回预约
                TextView tvDEYY = (TextView) view.findViewById(R.id.item_tv_deyy);
                // Unlike the other two actions, this first asks for a date; the confirm dialog
                // comes only after that input dialog's ok.
                tvDEYY.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // 大额提前购回预约
                        showBigTermAheadDlg(map);

                    }
                });

                return view;
            }
        };
        mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
        mEmptyHelper.setOnRetryListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                requestData();
            }
        });
        mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
        mMoreHelper.setOnMoreListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                requestBBPosition(mPositionWrapper.getDataCount(), mMoreHelper);
            }
        });

        // 绑定头部
        bindBar(R.id.bbhome_titlebar);
    }

    /**
     * 显示大额提前购回预约对话框
     * 
     * @param map
     */
    private void showBigTermAheadDlg(final Map<String, Object> map) {

        // Two-step flow: an input dialog with a date field, then, on its ok, a confirm dialog
        // showing the row values plus the chosen date. Only the second ok sends
        // requestBBBigTermAhead, passing the row map and the field text.
        final InteractDialog dlg = new InteractDialog(this);
        dlg.setTitle("\u5927\u989d\u63d0\u524d\u8d2d\u56de\u9884\u7ea6");
        View view = View.inflate(getContext(), R.layout.trade_bbposition_inputarea, null);

        final EditText edt = (EditText) view.findViewById(R.id.bbposition_edt_date);
        // The field starts with mStartCalendar's date formatted by FORMAT_NORMAL. Clicking it
        // opens the date chooser with the pattern yyyyMMdd and the same EditText.
        String d = FORMAT_NORMAL.format(mStartCalendar.getTime());
        edt.setText(d);
        edt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showDateChooseDlg("yyyyMMdd", mStartCalendar, edt);
            }
        });
        // The inflated input area becomes the dialog body, so edt lives inside this dialog.
        dlg.setCustomView(view);
        dlg.setOnOkListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The input dialog is closed before the confirm dialog opens, so backing out of
                // the confirm step does not return to the date entry.
                dlg.finish();
                final String goodsCode = (String) map.get("sec_code");
                final String goodsName = (String) map.get("sec_name");
                final String secAccount = (String) map.get("sec_account");
                final String businessDate = (String) map.get("business_date"); 
                final String date = (String) map.get("expire_date");
                final String aheadRate = (String) map.get("ahead_annual_rate");
                final String autoFlag = (String) map.get("ex_period_flag");

                // Read once at ok time and captured as final, so the confirm dialog and the
                // request both use this exact string rather than mStartCalendar.
                final String date1 = edt.getText().toString();

                // This local dlg shadows the outer input dialog, which is already finished above.
                ConfirmListDialog dlg = new ConfirmListDialog(BBPositionPage.this);
                dlg.setTitle("\u59d4\u6258\u63d0\u793a");
                dlg.addPair(new NameValuePair("\u80a1\u4e1c\u8d26\u53f7", secAccount));
                dlg.addPair(new NameValuePair("\u8bc1\u5238\u540d\u79f0", goodsName));
                dlg.addPair(new NameValuePair("\u8bc1\u5238\u4ee3\u7801", goodsCode));
                dlg.addPair(new NameValuePair("\u6210\u4ea4\u65e5\u671f", businessDate));
                dlg.addPair(new NameValuePair("\u5230\u671f\u65e5\u671f", date));
                dlg.addPair(new NameValuePair("\u63d0\u524d\u7ec8\u6b62\u5229\u7387", aheadRate));
                dlg.addPair(new NameValuePair("\u9884\u7ea6\u65e5\u671f", date1));
                dlg.setMessage("\u662f\u5426\u786e\u5b9a\u63d0\u4ea4\u4ee5\u4e0a\u59d4\u6258?");
                dlg.setOnOkListener("\u5927\u989d\u63d0\u524d\u8d2d\u56de\u9884\u7ea6", new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // 大额提前购回预约
                        requestBBBigTermAhead(map, date1);
                    }
                });
                dlg.show();
            }
        });
        dlg.show();
    }

    /**
     * Left empty; all loading starts from onPageResume.
     */
    protected void initData() {

    }

    /**
     * Reloads from position zero each time the page resumes, replacing any extra pages that were
     * loaded before.
     */
    protected void onPageResume() {
        super.onPageResume();
        // 刷新数据
        requestData();
    }

    /**
     * The first page goes through mEmptyHelper, whose retry button calls back into this method.
     * Later pages go through mMoreHelper instead.
     */
    @Override
    public void requestData() {
        // 请求持仓信息
        requestBBPosition(0, mEmptyHelper);
    }

    /**
     * 请求持仓信息
     * 
     * @param startPos
     */
    private void requestBBPosition(final int startPos, AbstractNetworkHelper helper) {
        // startPos is a row offset: 0 for a refresh, or the current row count when loading more.
        // Example: with 20 rows shown, the more button sends 20 and the reply is appended after
        // them.
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 3853, new PackageProxyImpl(helper) {

            @Override
            public void onSend(TradeDataHelper helper) {
                helper.setStartPosition(startPos);
                // Account, code and expire flag are sent as empty strings on every call.
                helper.set("sec_account", "");
                helper.set("sec_code", "");
                helper.set("expire_flag", "");
            }

            @Override
            public void onRequestFail(String msg) {
                super.onRequestFail(msg);
                showTip(msg);
            }

            @Override
            public void onReceive(TradeDataHelper helper) {
                super.onReceive(helper);

                // 检查响应代码
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                    return;
                }
                // 响应码处理成功则进行具体业务解析
                int resultCode = helper.getResultCode();
                String resultMsg = helper.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg);
                    return;
                }

                // Only the first successful reply fills the labels; later replies are not compared
                // against them.
                if (mLstPairs.size() == 0) {
                    mLstPairs.addAll(helper.getKVPairs());
                }

                // 取回数据，更新显示
                if (helper.getStartPosition() == 0) {
                    mPositionWrapper.updateData(helper.getData());
                } else {
                    mPositionWrapper.appendData(helper.getData());
                }
                mPositionWrapper.notifyDataSetChanged();

                // Updated after every successful reply, including a refresh, from the reported
                // total and the rows now held, e.g. a total of 45 with 40 rows loaded.
                mMoreHelper.showMore(helper.hasMoreData());
                mMoreHelper.setLoadMoreHint(helper.getTotalCount(), mPositionWrapper.getDataCount());

            }
        });
    }

    /**
     * 续约终止
     * 
     * @param map
     */
    private void requestBBTermAutoEx(final Map<String, Object> map) {
        // No network helper is given here, so this request shows and hides its own progress
        // through onRequestStart and onRequestFinish. On success the result message appears in an
        // alert, and dismissing it reloads the list from zero.
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        tradeManager.sendData((short) 3809, new PackageProxyImpl(null) {

            @Override
            public void onReceive(TradeDataHelper helper) {
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                    return;
                }
                // 响应码处理成功则进行具体业务解析
                int resultCode = helper.getResultCode();
                String resultMsg = helper.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg);
                    return;
                }

                showAlert(resultMsg, new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        requestData();
                    }
                });

            }

            @Override
            public void onRequestStart() {
                showProgress();
            }

            @Override
            public void onRequestFinish() {
                dismissProgress();
            }

            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
            }

            @Override
            public void onSend(TradeDataHelper helper) {
                // String.valueOf turns a missing key into the text "null" rather than throwing, so
                // each of these five fields is always sent.
                helper.set("sec_code", String.valueOf(map.get("sec_code")));
                helper.set("sec_account", String.valueOf(map.get("sec_account")));
                helper.set("market_code", String.valueOf(map.get("market_code")));
                helper.set("business_date", String.valueOf(map.get("business_date")));
                helper.set("business_no", String.valueOf(map.get("business_no")));

            }
        });
    }

    /**
     * 大额提前购回预约
     * 
     * @param map
     */
    private void requestBBBigTermAhead(final Map<String, Object> map, final String date) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // Same reply and progress handling as requestBBTermAutoEx, with a different request code.
        // onSend adds the booking date and a fixed bespeak_flag.
        tradeManager.sendData((short) 3805, new PackageProxyImpl(null) {

            @Override
            public void onReceive(TradeDataHelper helper) {
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                    return;
                }
                // 响应码处理成功则进行具体业务解析
                int resultCode = helper.getResultCode();
                String resultMsg = helper.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg);
                    return;
                }

                showAlert(resultMsg, new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        requestData();
                    }
                });

            }

            @Override
            public void onRequestStart() {
                showProgress();
            }

            @Override
            public void onRequestFinish() {
                dismissProgress();
            }

            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
            }

            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("sec_code", String.valueOf(map.get("sec_code")));
                helper.set("sec_account", String.valueOf(map.get("sec_account")));
                helper.set("market_code", String.valueOf(map.get("market_code")));
                helper.set("business_date", String.valueOf(map.get("business_date")));
                helper.set("business_no", String.valueOf(map.get("business_no")));
                // date is the raw field text captured in showBigTermAheadDlg, sent unchanged.
                helper.set("bespeak_ahead_date", date);
                helper.set("bespeak_flag", "1");

            }
        });
    }

    /**
     * 提前购回请求
     * 
     * @param map
     */
    private void requestBBTermAhead(final Map<String, Object> map) {
        TradeManager tradeManager = TradeManager.getInstance(getContext());
        // Same reply and progress handling as the other two confirm requests; it sends only the
        // five row fields.
        tradeManager.sendData((short) 3803, new PackageProxyImpl(null) {

            @Override
            public void onReceive(TradeDataHelper helper) {
                int responseCode = helper.getResponseCode();
                String responseMsg = helper.getResponseMsg();
                if (responseCode != 0) {
                    showTip(responseMsg);
                    return;
                }
                // 响应码处理成功则进行具体业务解析
                int resultCode = helper.getResultCode();
                String resultMsg = helper.getResultMsg();
                if (resultCode != 0) {
                    showTip(resultMsg);
                    return;
                }

                showAlert(resultMsg, new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        requestData();
                    }
                });

            }

            @Override
            public void onRequestStart() {
                showProgress();
            }

            @Override
            public void onRequestFinish() {
                dismissProgress();
            }

            @Override
            public void onRequestFail(String msg) {
                showTip(msg);
            }

            @Override
            public void onSend(TradeDataHelper helper) {
                helper.set("sec_code", String.valueOf(map.get("sec_code")));
                helper.set("sec_account", String.valueOf(map.get("sec_account")));
                helper.set("market_code", String.valueOf(map.get("market_code")));
                helper.set("business_date", String.valueOf(map.get("business_date")));
                helper.set("business_no", String.valueOf(map.get("business_no")));

            }
        });
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // Only item id 0 is handled, and it closes the page; any other id is ignored.
        switch (itemId) {
        case 0:
            finish();
            break;
        }
    }
}
