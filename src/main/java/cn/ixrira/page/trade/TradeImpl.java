/*
 * Base page for trade screens: it holds shared helpers that subclasses call, plus lifecycle
 * handling that ties them together. receiveData stores the function id and goods code. The quote
 * path runs requestQuote to TradeManager.sendPackage to onUpdateQuote, and a failed request
 * re-posts mQuoteTask after 5 seconds, which refreshes mGoodsCode again. onPagePause cancels that
 * pending task and outstanding trade requests, and onPageResume restarts the online task. The rest
 * covers dialogs and popups (alerts, confirms, progress, position list, entrust money), date and
 * colour helpers, keyboard shortcuts for order amounts, and navigation to record-detail and quote
 * pages.
 */
package cn.ixrira.page.trade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.Goods;
import cn.ixrira.data.GoodsManager;
import cn.ixrira.data.SerializableMap;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.SiteInfo;
import cn.ixrira.data.pkg.quote.QuotePackageImpl;
import cn.ixrira.data.pkg.trade.IPackageHandler;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeHead;
import cn.ixrira.data.pkg.trade.TradeInterface;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.data.pkg.trade.TradeQuotePackage;
import cn.ixrira.dlg.ConfirmDialog;
import cn.ixrira.dlg.NoticeDialog;
import cn.ixrira.page.PageImpl;
import cn.ixrira.utils.BusinessConfigUtils;
import cn.ixrira.utils.DataUtils;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.db.GlobalDBHelper;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.TangramPage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeImpl extends TangramPage implements TradeInterface {
    // 精确到秒,用到了刷新时间的页面进行格式化
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat FORMAT_REFRESH = new SimpleDateFormat("HH:mm:ss");
    // 精确到天,用yyyy-MM-dd格式
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat FORMAT_DASH = new SimpleDateFormat("yyyy-MM-dd");
    // 精确到天,用yyyyMMdd格式
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat FORMAT_NORMAL = new SimpleDateFormat("yyyyMMdd");

	// 把yyyy-MM-dd格式转换成yyyyMMdd格式
	public String formatDateNoDash(String rawDate) {
		// Null or empty input yields "" rather than null, so callers can always concatenate or
		// compare the result.
		if (rawDate == null || rawDate.length() == 0) {
			rawDate = "";
		} else {
			// If parsing fails the exception is only logged, and the original string is returned
			// unchanged because rawDate is replaced only after a successful parse and format.
			try {
				Date dDate = FORMAT_DASH.parse(rawDate);
				rawDate = FORMAT_NORMAL.format(dDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return rawDate;
	}

	// 把yyyyMMdd格式转换成yyyy-MM-dd格式
	public String formatDateDash(String rawDate) {
		// Inverse of formatDateNoDash with the same rules: null or empty gives "", and unparsable
		// input comes back untouched.
		if (rawDate == null || rawDate.length() == 0) {
			rawDate = "";
		} else {
			try {
				Date dDate = FORMAT_NORMAL.parse(rawDate);
				rawDate = FORMAT_DASH.format(dDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return rawDate;
	}
	protected static final int S_DELAY_MAXCOUNT = 500;
	public static final String EXTRA_KEY_MAP = "key_map";// 扩展字段
	public static final String EXTRA_KEY_GOODSCODE = "key_goodscode";// 证券代码
	public static final String EXTRA_KEY_GOODSNAME = "key_goodsname";// 证券名称
	public static final String EXTRA_KEY_FUNCID = "key_funcid";
	public static final String EXTRA_KEY_FUND_CODE = "key_fund_code";
	public static final int G_DATE_OFFSET = 7;// 日期偏移范围
	public static final String KEY_EXTEND_USABLE = "usable";// 扩展字段：是否可用
	public static final String KEY_EXTEND_JUMP = "jump";// 扩展字段：是否跳转
	public static final String KEY_EXTEND_ACT_YES = "act_yes";// 扩展字段：确定动作
	public static final String KEY_EXTEND_ACT_NO = "act_no";// 扩展字段：取消动作
	public static final String KEY_EXTEND_MSG = "msg";// 扩展字段：提示信息
	public static final String KEY_EXTEND_CAPTION = "caption";// 扩展字段：标题
	public static final String KEY_EXTEND_CAPTION_YES = "caption_yes";// 扩张字段：确定按钮文本
	public static final String KEY_EXTEND_CAPTION_NO = "caption_no";// 扩展字段：取消按钮文本
	public static final String KEY_EXTEND_CRH = "crh";// 扩展字段：跳转到其他业务用
	public static final String KEY_EXTEND_EXECUTING = "executing";// 扩展字段：执行中
	public static final String KEY_EXTEND_CODE = "code";// 扩展字段：扩展码
	public static final String KEY_EXTEND_INTERACT = "interact";// 扩展字段：交互信息
	public static final String KEY_EXTEND_REQ_AGAIN = "req_again";// 扩展动作：重新请求
	/**
	 * onPageResult reacts only to results carrying this request code together with result code
	 * 999.
	 */
	public static final int CODE_REQUEST_LOGIN = 1000;// 请求登陆的请求代码
	public static final int LENGTH_GOODSCODE_HGT = 5;// 港股简码的长度
	public static final int LENGTH_GOODSCODE = 6;// 普通证券代码长度
	public static final String G_DATEFORMAT_CN = "yyyy年MM月dd日";
	public static final String G_DATEFORMAT_SIMPLE = "yyyyMMdd";
	public static final String G_DATEFORMAT_DASH = "yyyy-MM-dd";

	private ProgressDialog mProgressDlg = null;
	/**
	 * Parallel to CURRENCYS_NAMES: the value at index i pairs with the name at index i, so "1"
	 * goes with 港币.
	 */
	protected String[] CURRENCYS_VALUES = { "0", "1", "2" };
	protected String[] CURRENCYS_NAMES = { "人民币", "港币", "美元" };
	private GoodsManager mGoodsManager = null;
	/**
	 * Filled from the EXTRA_KEY_FUNCID bundle entry in receiveData; stays "" when the key is
	 * absent.
	 */
	protected String mFuncId = "";// 功能ID，这样对应的可变文字可以正确显示
	/**
	 * Filled in receiveData and read by mQuoteTask, so it is the code that the periodic quote
	 * refresh asks for.
	 */
	protected String mGoodsCode = "";
	/**
	 * requestQuote shows child 1 while a request is in flight and child 0 when it finishes; while
	 * this is null those callbacks skip it.
	 */
	protected ViewSwitcher mRefreshView = null;// 刷新页面显示

	/**
	 * 解析某些扩展字段中的交互信息
	 * 
	 * @param info
	 * @return
	 */
	protected JSONObject parseInteractInfo(String info) {
		// Returns null for null or empty input, otherwise a JSONObject that may be empty if no
		// entry held a key and value.
		JSONObject js = null;
		if (info == null || info.length() == 0) {
			return js;
		}

		// 格式:caption*title|caption_yes*是|caption_no*否|msg*信息内容|act_yes*req_again
        String[] arrs = info.split("\\|");
        // Example: "caption*T|msg*M|act_yes*jump" becomes
        // {"caption":"T","msg":"M","act_yes":"jump"}.
        js = new JSONObject();
        for (int i = 0; i < arrs.length; i++) {
            String item = arrs[i];
            // 一条条解析
            if (item == null || item.trim().length() == 0) {
                // Blank segments, such as one produced by a trailing or doubled pipe, are skipped.
                continue;
            }
            // An entry with no asterisk is dropped, and anything after a second asterisk is
            // ignored. A repeated key keeps the later value because put replaces it.
            String[] keyAndVal = item.split("\\*");
            try {
                if (keyAndVal.length >= 2) {
                    js.put(keyAndVal[0], keyAndVal[1]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		return js;
	}

	@Override
	protected void initPage() {
	}

	@Override
	protected void initData() {
	}

	// 重新设置页面(不进行网络请求)
	protected void resetData() {

	}

	// 请求页面数据
	protected void requestData() {

	}

	/**
	 * 取消当前的交易请求
	 */
	protected void stopRequest() {
		// Cancels through the shared TradeManager instance; the online task is left running here
		// and is restarted separately in onPageResume.
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.cancelRequests();
		// 不再主动中端在线任务，当退出的时候
	}

	@Override
	protected void onPagePause() {
		// Order on pause: hide the soft keyboard, remove any pending quote refresh so it cannot
		// fire while the page is hidden, then cancel outstanding trade requests.
		super.onPagePause();
		hideSysKeyboard();
		cancelQuoteTask();
		stopRequest();
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Pairs with stopRequest in onPagePause; the background colour is reapplied from the
		// bg_page resource on every resume.
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.restartOnlineTask();
		// 恢复
		getContentView().setBackgroundColor(getContext().getResources().getColor(R.color.bg_page));
	}

	@Override
	protected void receiveData(Bundle bundle) {
		// A missing key leaves the field at its previous value, which is "" on first delivery.
		if (bundle != null) {
			if (bundle.containsKey(EXTRA_KEY_FUNCID)) {
				mFuncId = bundle.getString(EXTRA_KEY_FUNCID);
			}
			if (bundle.containsKey(EXTRA_KEY_GOODSCODE)) {
				mGoodsCode = bundle.getString(EXTRA_KEY_GOODSCODE);
			}
		}
	}

	/**
	 * 显示交互对话信息
	 * 
	 * @param js
	 * @param listener
	 */
	protected void showInteractDlg(final JSONObject js, final View.OnClickListener listener) {
		// caption, caption_yes, caption_no and msg are required. If any is missing, getString
		// throws, the exception is logged and no dialog appears. act_yes is optional.
		if (js == null) {
			return;
		}
		try {
			String caption = js.getString(KEY_EXTEND_CAPTION);
			String yes = js.getString(KEY_EXTEND_CAPTION_YES);
            String no = js.getString(KEY_EXTEND_CAPTION_NO);
            String msg = js.getString(KEY_EXTEND_MSG);
            // The default action is req_again, so an interact string without act_yes re-runs the
            // caller's listener when confirmed.
            String actionYes = KEY_EXTEND_REQ_AGAIN;
            if (js.has(KEY_EXTEND_ACT_YES)) {
                actionYes = js.getString(KEY_EXTEND_ACT_YES);
            }
            final String fActionYes = actionYes;

            // 显示出来
            ConfirmDialog dlg = new ConfirmDialog(this);
            dlg.setTitle(caption);
            dlg.setMessage(msg);
            // The cancel button gets an empty listener, so choosing it triggers no further action
            // from this page.
            dlg.setOnCancelListener(no, new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
            dlg.setOnOkListener(yes, new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // 看确定的动作是什么
                    if (fActionYes.equals(KEY_EXTEND_REQ_AGAIN)) {
                        listener.onClick(arg0);
                    } else if (fActionYes.equals(KEY_EXTEND_JUMP)) {
                        try {
                            String jump = js.getString(KEY_EXTEND_JUMP);
                            if (KEY_EXTEND_CRH.equals(jump)) {
                                // 跳转到其他业务
                                String crh = js.getString(KEY_EXTEND_CRH);
                                BusinessConfigUtils.getInstance(getContext()).gotoBusiness(crh, getContext());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        listener.onClick(arg0);
                    }
                }
            });
            dlg.show();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	public GoodsManager getGoodsManager() {
		// Lazily fetches the GoodsManager singleton once and caches it for later calls.
		if (mGoodsManager == null) {
			mGoodsManager = GoodsManager.getInstance();
		}
		return mGoodsManager;
	}

	/**
	 * 显示短提示
	 * 
	 * @param msg
	 */
	public void showTip(String msg) {
		// Short toast on the page's context, used for non-blocking errors such as quote failures.
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示提示信息
	 * 
	 * @param title
	 * @param msg
	 * @param listener
	 */
	public void showAlert(String title, String msg, DialogInterface.OnDismissListener listener) {
		// 推荐长提示的数据由调用者给出
		
		NoticeDialog dlg = new NoticeDialog(this);
		// Not cancelable, so the dialog cannot be closed with the back key. The shorter overloads
		// pass a null dismiss listener.
		dlg.setTitle(title);
		dlg.setMessage(msg);
        dlg.setCancelable(false);
		dlg.setOnDismissListener(listener);
		dlg.show();
	}

	/**
	 * 显示确认对话框
	 * 
	 * @param title
	 * @param msg
	 * @param listener
	 */
    public void showConfirm(String title, String msg, View.OnClickListener listener) {
        // 推荐长提示的数据由调用者给出

        ConfirmDialog dlg = new ConfirmDialog(this);
        // Only an OK listener is set here; use the four-argument overload to react to cancel as
        // well.
        dlg.setTitle(title);
        dlg.setMessage(msg);
        dlg.setCancelable(false);
        dlg.setOnOkListener(listener);
        dlg.show();
    }

    /**
     * 显示确认对话框
     * 
     * @param title
     * @param msg
     * @param okListener
     * @param cancelListener
     */
    public void showConfirm(String title, String msg, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        // 推荐长提示的数据由调用者给出

        ConfirmDialog dlg = new ConfirmDialog(this);
        dlg.setTitle(title);
        dlg.setMessage(msg);
        dlg.setCancelable(false);
        dlg.setOnOkListener(okListener);
        dlg.setOnCancelListener(cancelListener);
        dlg.show();
    }

	public void showConfirm(String msg, View.OnClickListener listener) {
		// Default title used by the short overloads of showConfirm and showAlert.
		showConfirm("系统提示", msg, listener);
	}

	public void showAlert(String title, String msg) {
		showAlert(title, msg, null);
	}

	public void showAlert(String msg, DialogInterface.OnDismissListener listener) {
		showAlert("系统提示", msg, listener);
	}

	public void showAlert(String msg) {
		showAlert("系统提示", msg);
	}

	protected void showProgress() {
		// One ProgressDialog is created lazily and reused. The isShowing check keeps repeated
		// calls from showing it twice.
		if (mProgressDlg == null) {
			mProgressDlg = new ProgressDialog(getContext());
			mProgressDlg.setMessage("数据请求中...");
		}
		if (!mProgressDlg.isShowing()) {
			try {
				// Exceptions from show are caught and logged, so a failed show does not propagate
				// into the request callbacks that call this.
				mProgressDlg.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 消失对话窗
	 */
	protected void dismissProgress() {
		// Does nothing if showProgress was never called, and any exception from dismiss is only
		// logged.
		if (mProgressDlg != null) {
			try {
				mProgressDlg.dismiss();
			} catch (Exception e) {
                e.printStackTrace();
			}
		}
	}

	/**
	 * 隐藏系统软键盘
	 */
	protected void hideSysKeyboard() {
		// Precondition: the page's context must be an Activity, otherwise this cast throws
		// ClassCastException. Without a focused view there is nothing to hide.
		Activity activity = (Activity) getContext();
		View view = activity.getCurrentFocus();

		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 显示一个日期选择对话框
	 */
	protected void showDateChooseDlg(final String format, final Calendar calendar, final TextView tv) {
		// The picker opens at the passed calendar's date. On confirm, that same Calendar object is
		// changed in place, so the caller sees the chosen date, and tv gets it formatted with the
		// given pattern.
		DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker dp, int year, int month,
					int dayOfMonth) {

				// DatePicker months are zero-based, like Calendar's, so they are passed straight
				// through.
				calendar.set(year, month, dayOfMonth);

				SimpleDateFormat sdf = new SimpleDateFormat(format);
				String date = sdf.format(calendar.getTime());

				tv.setText(date);
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * 从assets中返回某个文件的内容
	 * 
	 * @param fileName
	 * @return
	 */
	protected String loadJsonDataFromAssets(String fileName) {
		// Lines are joined with no separators, which fits JSON content. On IOException the text
		// read so far is returned, or "" if the file could not be opened.
		StringBuffer buffer = new StringBuffer();
		try {
			InputStreamReader inputReader = new InputStreamReader(getContext().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			while (true) {
				line = bufReader.readLine();
				if (line == null) {
					break;
				}
				buffer.append(line);
			}
		} catch (IOException e) {
            e.printStackTrace();
        }
		return buffer.toString();
	}

	/**
	 * 接收到页面返回的结果
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onPageResult(int requestCode, int resultCode, Bundle data) {
		// After a login started with CODE_REQUEST_LOGIN succeeds (result code 999), the function
		// id returned under "data" is opened.
		if (requestCode == CODE_REQUEST_LOGIN && resultCode == 999) {
			if (data != null && data.containsKey("data")) {
				String funcId = data.getString("data");
				FunctionFactory.getInstance().openFunction(getContext(), this, funcId);
			}
		}
	}

	@Override
	public int enterAnimation() {
		// Returning 0 for all four transitions turns off page animations for trade pages.
		return 0;
	}

	@Override
	public int exitAnimation() {
		return 0;
	}

	@Override
	public int popEnterAnimation() {
		return 0;
	}

	@Override
	public int popExitAnimation() {
		return 0;
	}
	
	protected void onPageKeyboardCreated(KeyboardView keyboard) {
		// 对键盘进行调整
		keyboard.setPreviewEnabled(false);
	}
	protected void gotoRecordDetail(String title, List<BasicNameValuePair> list, Map<String, Object> map) {
		// Delegates with a null function id, which is stored as the EXTRA_KEY_FUNCID argument.
		gotoRecordDetail(title, list, map, null);
	}

	/**
	 * 转到页面的详情记录界面 title指示功能名称
	 */
	protected void gotoRecordDetail(String title, List<BasicNameValuePair> list, Map<String, Object> map, final String funcId) {
		PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.trade_recorddetail));
		Bundle args = new Bundle();
		if (map != null) {
			// 查找是否有证券信息
			if (map.containsKey("sec_code")) {
				// 股票
				String secCode = (String) map.get("sec_code");
				args.putString(EXTRA_KEY_GOODSCODE, secCode);
			} else if (map.containsKey("fund_code")) {
				// 基金
				String fundCode = (String) map.get("fund_code");
				args.putString(EXTRA_KEY_GOODSCODE, fundCode);
			} else if (map.containsKey("product_no")) {
				// 场外
				String fundCode = (String) map.get("product_no");
				args.putString(EXTRA_KEY_GOODSCODE, fundCode);
			}

			if (map.containsKey("allow_trade_category")) {
				// 场外申购/赎回交易用到
				String tradeType = (String) map.get("allow_trade_category");
				args.putString("key_tradetype_for_otc", tradeType);
			}
			// The whole record map is wrapped and sent too, so the detail page can read fields
			// that are not listed.
			SerializableMap sMap = new SerializableMap();
			sMap.setMap(map);
			args.putSerializable(EXTRA_KEY_MAP, sMap);
		}

		args.putString(EXTRA_KEY_FUNCID, funcId);
		// 转成JSON数组方式
		JSONArray jsArr = new JSONArray();
		// Each pair's name is the label shown and its value is a key into map. For example,
		// ("资金余额","occur_balance") with occur_balance mapped to "100.00" yields
		// {"name":"资金余额","value":"100.00"}. map must be non-null whenever list is non-empty.
		for (int i = 0; i < list.size(); i++) {
			JSONObject jsObj = new JSONObject();
			BasicNameValuePair pair = list.get(i);
			String name = pair.getName();// 显示的字段名称,比如明细记录中的资金余额
			String value = pair.getValue();// map中的关键字，比如occur_balance对应实际值
			try {
				jsObj.put("name", name);
				// A key missing from map gives null, which String.valueOf turns into the text
				// "null" instead of failing.
				jsObj.put("value",String.valueOf( map.get(value)));// 防止key不住在,那么这里报错
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsArr.put(jsObj);
		}
		args.putString("key_jsonarray", jsArr.toString());
		args.putString("key_title", title);

		intent.setArguments(args);
		// 进行跳转,转到页面的上面一层中去
		// 得找到父页面ID
		if (getContainerId() == 0) {
			if (getParent() != null) {
				int containerId = getParent().getContainerId();
				if (containerId == 0) {
					if (getParent().getParent() != null) {
						containerId = getParent().getParent().getContainerId();
						// 在外面一层打开页面
						startPage(containerId, intent);
					}
				} else {
					// 虚拟页面
					startPage(containerId, intent);
				}
			} else {
				// 还是从外面打开页面
				startPage(intent);
			}
		} else {
			// 在外面一层打开页面
			startPage(intent);
		}

	}

	/**
	 * 根据关键字获取颜色
	 * 
	 * @param keywords
	 * @return
	 */
	protected int getColorByKeywords(String keywords) {
		// 已买入与已卖出字眼
		int color = FontUtils.COLOR_EQUAL;
		// Buy-side characters are checked first, so text holding both kinds, such as "转入转出",
		// counts as a rise. "卖出" falls and "申购" rises; text with none of them stays neutral.
		if (keywords.contains("买") || keywords.contains("申") || keywords.contains("认") || keywords.contains("入")) {
			color = FontUtils.COLOR_RISE;
		} else if (keywords.contains("卖") || keywords.contains("赎") || keywords.contains("出")) {
			color = FontUtils.COLOR_FALL;
		}
		return color;
	}

	/**
	 * 获取盈亏的颜色
	 * 
	 * @param profit
	 * @return
	 */
	public int getColorByProfit(String profit) {
		// Unparsable or null input leaves the value at 0, so the neutral colour is returned
		// instead of throwing.
		int color = FontUtils.COLOR_EQUAL;
		double dblProfit = 0;
		try {
			dblProfit = Double.parseDouble(profit);
		} catch (Exception e) {
		}
		if (dblProfit > 0) {
			color = FontUtils.COLOR_RISE;
		} else if (dblProfit < 0) {
			color = FontUtils.COLOR_FALL;
		}
		return color;

	}

	// 查找要显示的颜色
	protected int getColor(Map<String, Object> map) {
		int color = FontUtils.COLOR_EQUAL;
		// Keys are checked in a fixed order (entrust_name, business_name, occur_balance, profit),
		// and only the first present key decides, even if it gives the neutral colour.
		if (map.containsKey("entrust_name")) {
			String entrustName = (String) map.get("entrust_name");
			if (entrustName.contains("买") || entrustName.contains("申") || entrustName.contains("认") || entrustName.contains("入")
					|| entrustName.contains("初始")) {
				color = FontUtils.COLOR_RISE;
			} else if (entrustName.contains("卖") || entrustName.contains("赎") || entrustName.contains("出")
					|| entrustName.contains("购回")) {
				color = FontUtils.COLOR_FALL;
			}
		} else if (map.containsKey("business_name")) {
			String businessName = (String) map.get("business_name");
			if (businessName.contains("买") || businessName.contains("入")) {
				color = FontUtils.COLOR_RISE;
			} else if (businessName.contains("卖") || businessName.contains("出")) {
				color = FontUtils.COLOR_FALL;
			}
		} else if (map.containsKey("occur_balance")) {
			String balance = (String) map.get("occur_balance");
			// Unlike getColorByProfit, a non-numeric occur_balance or profit here throws
			// NumberFormatException to the caller.
			double dblBalance = Double.parseDouble(balance);
			if (dblBalance > 0) {
				color = FontUtils.COLOR_RISE;
			} else if (dblBalance < 0) {
				color = FontUtils.COLOR_FALL;
			}
		} else if (map.containsKey("profit")) {
			String profit = (String) map.get("profit");
			double dblProfit = Double.parseDouble(profit);
			if (dblProfit > 0) {
				color = FontUtils.COLOR_RISE;
			} else if (dblProfit < 0) {
				color = FontUtils.COLOR_FALL;
			}
		}
		return color;
	}

	// 请求行情
	public void requestQuote(QuotePackageImpl pkg, AbstractNetworkHelper helper) {
		SiteInfo siteInfo = ServerInfo.SITE_QUOTE;
		// The quote server address comes from ServerInfo.SITE_QUOTE and is prefixed with plain
		// http.
		String url = "http://" + siteInfo.mSiteAddress;
		requestData(url, pkg, helper);
	}

	@Override
	protected void onDataResponseError(DataPackageImpl pkg, int errorCode, String errorMsg) {
		// 错误码1000和3000时重新请求行情,其它错误提示出来
		if (pkg instanceof QuotePackageImpl) {
			// Error codes 1000 and 3000 resend the same quote package without a helper. Other
			// quote errors show a toast, and non-quote packages are ignored here.
			if (errorCode == 1000 || errorCode == 3000) {
				QuotePackageImpl quotePkg = (QuotePackageImpl) pkg;
				requestQuote(quotePkg, null);
			} else {
				// 提示错误，这里统一处理
				showTip(errorMsg);
			}
		}
	}

	protected void requestQuote(String goodsCode, boolean isFirst) {
		// Empty market code: the server must resolve the goods code on its own.
		requestQuote(goodsCode, "", isFirst);
	}

	// 刷新行情
	protected void requestQuote(String goodsCode, String marketCode, final boolean isFirst) {
		final TradeManager tradeManager = TradeManager.getInstance(getContext());
		// A fresh package is built for each call, so repeated refreshes never share request state.
		TradeQuotePackage pkg = new TradeQuotePackage(new TradeHead((short) 2005));
		pkg.setGoodsCode(goodsCode);
		pkg.setMarketCode(marketCode);
		tradeManager.sendPackage(pkg, new IPackageHandler() {

			@Override
			public void onRequestSuccess(DataPackageImpl pkg) {
				if (pkg instanceof TradeQuotePackage) {
					TradeQuotePackage quotePkg = (TradeQuotePackage) pkg;
					int responseCode = quotePkg.getResponseCode();
					// A non-zero response code shows the server message as a blocking alert, and
					// onUpdateQuote is not called.
					if (responseCode != 0) {
						String responseMsg = quotePkg.getResponseMsg();
						showAlert(responseMsg);
					} else {
						// 请求成功
						onUpdateQuote(quotePkg, isFirst);
					}
				}
			}

			@Override
			public void onRequestStart() {
				if (mRefreshView != null) {
					mRefreshView.setDisplayedChild(1);
				}
			}

			@Override
			public void onRequestFinish() {
				if (mRefreshView != null) {
					mRefreshView.setDisplayedChild(0);
				}
			}

			@Override
			public void onRequestFail(String msg) {
				// 启动刷新的任务
				startQuoteTask();
			}

		});
	}

	// 更新行情
	protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isFirst) {

	}

	/**
	 * Delay in milliseconds between a startQuoteTask call and the next quote request.
	 */
	private final int TIME_REFRESH_QUOTE = 5000;// 刷新的时间间隔
	/**
	 * Created with the thread that builds the page, so mQuoteTask runs on that thread's Looper.
	 */
	private Handler mQuoteHandler = new Handler();
	private Runnable mQuoteTask = new Runnable() {

		@Override
		public void run() {
			// 不是第一次,刷新界面
			requestQuote(mGoodsCode, false);
		}

	};

	// 启动刷新行情
	protected void startQuoteTask() {
		// Removing first keeps at most one pending refresh. Repeated calls just move the run to 5
		// seconds after the latest call.
		cancelQuoteTask();// 先停止前面的任务
		mQuoteHandler.postDelayed(mQuoteTask, TIME_REFRESH_QUOTE);
	}

	// 停止刷新行情
	protected void cancelQuoteTask() {
		mQuoteHandler.removeCallbacks(mQuoteTask);
	}

	/**
	 * 读取FuncList文件内容
	 * 
	 * @param funcId
	 * @return
	 */
	protected LinkedHashMap<String, BasicNameValuePair[]> loadFuncList(String funcId) {
		// For funcId "12" this reads asset "funclist_12.txt".
		String funclistName = "funclist_" + funcId + ".txt";
		LinkedHashMap<String, BasicNameValuePair[]> lstData = new LinkedHashMap<String, BasicNameValuePair[]>();
		try {
			String jsString = loadJsonDataFromAssets(funclistName);
			JSONObject jsObj = new JSONObject(jsString);
            // The value is discarded, but a missing top-level funname throws here and returns an
            // empty map.
            jsObj.getString("funname");
			// Expected shape: alllist is an array of {listname, listfuncs:[{funname, funid}]}. The
			// result maps each listname, in file order, to (name, id) pairs.
			JSONArray allList = jsObj.getJSONArray("alllist");
			int size = allList.length();
			for (int i = 0; i < size; i++) {
				JSONObject oneList = allList.getJSONObject(i);
				String listName = oneList.getString("listname");
				JSONArray listFuncs = oneList.getJSONArray("listfuncs");
				int funcNum = listFuncs.length();
				BasicNameValuePair[] funcNames = new BasicNameValuePair[funcNum];
				for (int j = 0; j < funcNum; j++) {
					JSONObject oneFunc = listFuncs.getJSONObject(j);
					String oneFuncName = oneFunc.getString("funname");
					String oneFuncId = oneFunc.getString("funid");
					// Creating the function also names it with the display text from the file, as
					// a side effect on FunctionFactory's object.
					Function function = FunctionFactory.getInstance().createFunction(oneFuncId);
					function.setFuncName(oneFuncName);
					BasicNameValuePair pair = new BasicNameValuePair(oneFuncName, oneFuncId);
					funcNames[j] = pair;
				}
				// A repeated listname replaces the earlier array but keeps its original position
				// in the LinkedHashMap.
				lstData.put(listName, funcNames);
			}
		} catch (JSONException e) {
			// On a JSON error the lists parsed before the failure are still returned.
			e.printStackTrace();
		}
		return lstData;
	}

	/**
	 * 根据证券代码与市场类型 返回服务器要的商品代码
	 */
	public String secCode2GoodsCode(String secCode, String marketCode) {
		// Example: ("600000","0") gives "SH600000"; "1" gives the SZ prefix and "8" the HH prefix.
		// Any other market code returns secCode unchanged.
		String goodsCode = secCode;
		if ("1".equals(marketCode)) {
			goodsCode = "SZ" + secCode;
		} else if ("0".equals(marketCode)) {
			goodsCode = "SH" + secCode;
		} else if ("8".equals(marketCode)) {
			goodsCode = "HH" + secCode;
		}
		return goodsCode;
	}

	public void gotoQuoteBySecCode(String secCode, String marketCode) {
		// 还要转换成代码的类型,这样才能够显示页面走势等
		String goodsCode = secCode2GoodsCode(secCode, marketCode);
		// The converted code is opened with goods type 1.
		gotoQuote(goodsCode, 1);
	}

	public void gotoQuote(String code, int goodsType) {
		Goods g = getGoodsManager().getGoods(code);
		g.setGoodsType(goodsType);

		ArrayList<String> listCodes = new ArrayList<String>();
		listCodes.add(code);
		gotoQuote(listCodes, 0);
	}

	public void gotoQuote(String[] codes, int index) {
		ArrayList<String> listCodes = new ArrayList<String>();
		for (int i = 0; i < codes.length; i++) {
			listCodes.add(codes[i]);
		}
		gotoQuote(listCodes, index);
	}

	public void gotoQuote(ArrayList<String> listCodes, int index) {
		Bundle args = new Bundle();
		args.putInt("key_listindex", index);
		// index must be a valid position in listCodes, otherwise get throws before any page is
		// shown.
		args.putString("key_goodscode", listCodes.get(index));
		args.putStringArrayList("key_goodslist", listCodes);
		PageIntent intent = new PageIntent();
		intent.setArguments(args);

		// The intent goes to the shared stock page in SecurityHome. If that page is hidden, it is
		// linked back to this page and shown, and commitAllowingStateLoss lets the show commit
		// even after state has been saved.
		SecurityHome.mPageStock.dispatchNewIntent(intent);
		if (!SecurityHome.mPageStock.isVisible()) {
			SecurityHome.mPageStock.mLinkedContext = this;
			getFragmentManager().beginTransaction().show(SecurityHome.mPageStock).commitAllowingStateLoss();
		}
	}

	/**
	 * The position popup and its list are built once, on the first showPositionDlg call, and then
	 * reused.
	 */
	private PopupWindow mPwPosition = null;
	private ListView mLvPosition = null;
	private List<Map<String, Object>> mLstPositionData = new ArrayList<Map<String, Object>>();
	private SimpleAdapter mPositionAdapter = null;

	/**
	 * 显示持仓对话窗
	 * 
	 * @param view
	 * @param data
	 */
	private void showPositionDlg(View view, final EditText edt, List<Map<String, Object>> data) {
		if (mPwPosition == null) {
			View contentView = View.inflate(getContext(), R.layout.trade_positiondlg, null);
			mPwPosition = new PopupWindow(getContext());
			PageImpl.fixPopupWindow(mPwPosition);
			mPwPosition.setWidth(LayoutParams.WRAP_CONTENT);
			mPwPosition.setHeight(LayoutParams.WRAP_CONTENT);
			mPwPosition.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			mPwPosition.setFocusable(true);
			mPwPosition.setTouchable(true);
			mPwPosition.setOutsideTouchable(true);
			mPwPosition.setAnimationStyle(R.style.popwin_showmenu_style);

			mLvPosition = (ListView) contentView.findViewById(R.id.positiondlg_lv);
			// The adapter is backed by mLstPositionData itself, so later refreshes must clear and
			// refill that same list rather than replace it. Row keys sec_name, sec_code,
			// enable_amt and profit map to the four item views.
			mPositionAdapter = new SimpleAdapter(getContext(), mLstPositionData, R.layout.trade_positiondlg_listitem,
					new String[] { "sec_name", "sec_code", "enable_amt", "profit" }, new int[] { R.id.item_tv_secname, R.id.item_tv_seccode,
							R.id.item_tv_enableamt, R.id.item_tv_profit });
			mLvPosition.setAdapter(mPositionAdapter);
			
			mPwPosition.setContentView(contentView);
		}
		// Data is replaced only when the popup is closed, so a second call while it is showing
		// changes nothing.
		if (!mPwPosition.isShowing()) {
			mLstPositionData.clear();
			mLstPositionData.addAll(data);
			mPositionAdapter.notifyDataSetChanged();
			
			// The click listener is reset on each show so it writes into the EditText from the
			// latest call.
			mLvPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
					// resetData runs before the code is filled in, then the picked sec_code goes
					// into the field and the popup closes.
					resetData();
					String secCode = (String) mLstPositionData.get(index).get("sec_code");
					edt.setText(secCode);
					mPwPosition.dismiss();
				}
			});
			
			mPwPosition.showAtLocation(view, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * 显示持仓
	 * 
	 * @param edt
	 */
	protected void showPosition(final View view, final EditText edt, short pkgId, byte bizType) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Requests the position list from row 0 and shows the progress dialog around the request.
		tradeManager.sendData(bizType, pkgId, new IPackageProxy() {
			@Override
			public void onSend(TradeDataHelper helper) {
				// 设置开始位置
				helper.setStartPosition(0);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				// Two levels of error: a non-zero transport response code, then a non-zero
				// business result code. Each shows its own message as a toast.
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						int rowCount = helper.getRowCount();
						// An empty result shows "no positions available" instead of opening an
						// empty popup.
						if (rowCount == 0) {
							showTip("您没有可用持仓");
						} else {
							showPositionDlg(view, edt, helper.getData());
						}
					}
				}
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
				showProgress();
			}

			@Override
			public void onRequestFinish() {
				super.onRequestFinish();
				dismissProgress();
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 返回的时候
			if (mPwPosition != null && mPwPosition.isShowing()) {
				mPwPosition.dismiss();
				processed = true;
			}
		}

		if (!processed) {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyyMMdd");

	/**
	 * 相差几天
	 * 
	 * @param endDate
	 * @param startDate
	 * @return endDate-startDate
	 */
	protected int getDayOffset(int endDate, int startDate) {
		int day = 0;
		try {
			// Dates come in as integers in yyyyMMdd form. The millisecond difference is divided by
			// 86,400,000 and truncated, so an end one day after the start gives 1, and an end
			// before the start gives a negative value.
			long to = mDateFormatter.parse(String.valueOf(endDate)).getTime();
			long from = mDateFormatter.parse(String.valueOf(startDate)).getTime();
			day = (int) ((to - from) / (1000 * 60 * 60 * 24));
		} catch (ParseException e) {
			// If either date fails to parse, the result stays 0.
			e.printStackTrace();
		}
		return day;
	}

	private PopupWindow mPopWinEntrustMoney = null;
	private TextView mTvEntrustMoney = null;
	/**
	 * Always two decimals, so 2100 becomes "2100.00".
	 */
	private DecimalFormat mMoneyFormatter = new DecimalFormat("0.00");

	protected void dismissEntrustMoneyDlg() {
		if (mPopWinEntrustMoney != null) {
			mPopWinEntrustMoney.dismiss();
		}
	}

	protected void showEntrustMoneyDlg(EditText edtAmount, EditText edtPrice) {
		try {
			// The popup is created once. It is not focusable or touchable, so typing in the order
			// fields goes on while it is shown.
			if (mPopWinEntrustMoney == null) {
				View view = View.inflate(getContext(), R.layout.trade_dlg_entrustmoney, null);
				mTvEntrustMoney = (TextView) view.findViewById(R.id.item_tv_entrustmoney);
				mPopWinEntrustMoney = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
				PageImpl.fixPopupWindow(mPopWinEntrustMoney);
				mPopWinEntrustMoney.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				mPopWinEntrustMoney.setFocusable(false);
				mPopWinEntrustMoney.setTouchable(false);
				mPopWinEntrustMoney.setOutsideTouchable(false);
			}
			// 转成字符串，对于字符串的内容
			String strPrice = edtPrice.getText().toString();
			String strAmount = edtAmount.getText().toString();
			double dblPrice = 0;
			try {
				// An empty or malformed price, or a non-integer amount such as "200.5", parses as
				// 0. That makes money 0 and hides the popup.
				dblPrice = Double.parseDouble(strPrice);// 由于用户可能输入错误,而导致进行这种转换
			} catch (Exception e) {
				e.printStackTrace();
			}
			long lAmount = 0;
			try {
				lAmount = Long.parseLong(strAmount);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Example: price "10.5" and amount "200" give 2100.0, shown as "金额:2100.00", followed
			// by the amount formatted by DataUtils.
			double money = dblPrice * lAmount;
			if (money > 0) {
				mTvEntrustMoney.setText("金额:" + mMoneyFormatter.format(money) + " 数量:" + DataUtils.format2CNNumber(String.valueOf(lAmount)) + "股");
				if (!mPopWinEntrustMoney.isShowing()) {
					// 取在EdittextAmount
					int w = edtAmount.getMeasuredWidth();
					// Anchored under the amount field: shifted right by half its measured width
					// minus 25 px and raised 25 px. It is positioned only when first shown; later
					// calls just update the text.
					mPopWinEntrustMoney.showAsDropDown(edtAmount, w / 2 - 25, -25);
				}
			} else {
				mPopWinEntrustMoney.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPageDestroy() {
		// Dismisses the entrust money popup so it is not left on screen after the page is
		// destroyed.
		super.onPageDestroy();
		// 页面撤销的时候
		dismissEntrustMoneyDlg();
	}

	@Override
	public void onPause() {
		super.onPause();
		// 统计
		StatisticsUtils.onFragmentPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 统计
		StatisticsUtils.onFragmentResume(this);
	}

	/**
	 * Custom key codes from the order keyboard: half, one third, one quarter, two thirds and all
	 * of the maximum amount.
	 */
	private final int KEYCODE_10012 = 10012;
	private final int KEYCODE_10013 = 10013;
	private final int KEYCODE_10014 = 10014;
	private final int KEYCODE_10023 = 10023;
	private final int KEYCODE_10000 = 10000;

	/**
	 * 初始化键盘功能
	 * 
	 * @param helper
	 * @param tvAmount
	 * @param isBuy
	 *            是否买入
	 */
	protected void initKeyboardHelper(KeyboardHelper helper, final TextView tvAmount, final boolean isBuy) {
		// The maximum comes from tvAmount's text and is 0 if unparsable. Each fraction is rounded
		// down to a multiple of 100 with integer division. For 1250: half 600, third 400, quarter
		// 300, two thirds 800, all 1200 when buying.
		helper.setOnKeyDownListener(new KeyboardHelper.OnKeyDownListener() {

			@Override
			public boolean onKeyDown(EditText v, int key) {
				boolean isExist = true;
				// 得到可买的数量
				String strMaxCount = tvAmount.getText().toString();
				int maxCount = 0;
				try {
					maxCount = Integer.parseInt(strMaxCount);
				} catch (Exception e) {
				}
				if (key == KEYCODE_10012) {
					// 一半
					String strText = String.valueOf(maxCount / 2 / 100 * 100);
					v.setText(strText);
					v.setSelection(strText.length());
				} else if (key == KEYCODE_10013) {
					// 1/三
					String strText = String.valueOf(maxCount / 3 / 100 * 100);
					v.setText(strText);
					v.setSelection(strText.length());
				} else if (key == KEYCODE_10014) {
					// 1/4
					String strText = String.valueOf(maxCount / 4 / 100 * 100);
					v.setText(strText);
					v.setSelection(strText.length());
				} else if (key == KEYCODE_10023) {
					// 2/3
					String strText = String.valueOf(maxCount * 2 / 3 / 100 * 100);
					v.setText(strText);
					v.setSelection(strText.length());
				} else if (key == KEYCODE_10000) {
					// 全仓
					if (isBuy) {
						String strText = String.valueOf(maxCount / 100 * 100);
						v.setText(strText);
						v.setSelection(strText.length());
					} else {
						String strText = String.valueOf(maxCount);
						v.setText(strText);
						v.setSelection(strText.length());
					}
				} else {
					// Any other key returns false, telling KeyboardHelper that this listener did
					// not handle it.
					isExist = false;
				}
				return isExist;
			}

		});
	}
	
	private GlobalDBHelper mDBHelper = null;
	
	public GlobalDBHelper getDBHelper() {
		// The database helper is created lazily on first use and then reused for the page's
		// lifetime.
		if (mDBHelper == null) {
			mDBHelper = new GlobalDBHelper(getContext(), "ixriRa");
		}
		return mDBHelper;
	}
}
