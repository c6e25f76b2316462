/*
 * Drives a trading login screen. The user picks normal or margin login and an account type, then
 * enters an account and two passwords through a custom on-screen keyboard; the page sends a login
 * package through the shared TradeManager. initData builds the keyboard and then calls
 * switchLoginType, which refills the account-type list, restores the last saved account for the
 * current mode and initialises TradeManager. onPageResume checks the preferred APN and connects. A
 * site speed test starts one thread per trade site; each thread stores its latency in a concurrent
 * map and posts a message so the main-thread handler relabels and re-sorts the rows. On success
 * the page returns result 999 or opens another page, chosen by the function id from receiveData.
 */
package cn.ixrira.page.trade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ixrira.TradeModule;
import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.LoginAccountInfo;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.ServerManager;
import cn.ixrira.data.SiteComparator;
import cn.ixrira.data.SiteInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageHandler;
import cn.ixrira.data.pkg.trade.OnOpenAccountListener;
import cn.ixrira.data.pkg.trade.TradeHead;
import cn.ixrira.data.pkg.trade.TradeInterface;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.data.pkg.trade.UserLoginPackage;

import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Login page for both trade modes; it implements TradeInterface and shares mode, account list and
 * keyboard state across the handlers set up in initPage and initData.
 */
public class TradeLoginPage extends TradePageImpl implements TradeInterface {
	public static final String EXTRA_KEY_FUNCID = "key_funcid";
	public static final String EXTRA_KEY_LOGINTYPE = "key_logintype";
	public static final String EXTRA_KEY_GOODSCODE = "key_goodscode";
	private Button mBtnLogin = null, mBtnOpen = null;

	private Spinner mSpAccountType = null;
	private ArrayAdapter<String> mSimpleAdapter = null;
	/**
	 * Entries are name/id maps built in step with mLstTypes, so index i of either list matches
	 * spinner position i.
	 */
	private List<Map<String, String>> mLstAccountTypes = new ArrayList<Map<String, String>>();
	/**
	 * Names only; this list backs mSimpleAdapter, so refilling it and calling notifyDataSetChanged
	 * is how the spinner changes.
	 */
	private List<String> mLstTypes = new ArrayList<String>();

	private TradeManager mTradeManager = null;

	/**
	 * Parallel to TYPES_ACCOUNT_TRADE: the same index pairs a display name with the type id sent
	 * in the login package, so both arrays must keep the same length and order.
	 */
	private String NAMES_ACCOUNT_TRADE[] = { "资金账号", "上海A股", "深圳A股", "上海B股",
			"深圳B股" };

	private String TYPES_ACCOUNT_TRADE[] = { "4", "0", "1",
			"2", "3" };

	/**
	 * Parallel to TYPES_ACCOUNT_MARGIN, used when mLoginType is 2; it offers a subset of the trade
	 * list with the same ids.
	 */
	private String NAMES_ACCOUNT_MARGIN[] = { "资金账号", "上海A股", "深圳A股" };

	private String TYPES_ACCOUNT_MARGIN[] = { "4", "0", "1" };

	/**
	 * Keys of the maps in mLstAccountTypes; ITEM_ID is read back by position when logging in.
	 */
	private final String ITEM_NAME = "item_name";
	private final String ITEM_ID = "item_id";

	private EditText mEdtAccount = null, mEdtTradePwd = null, mEdtCommPwd = null;
	private TextView mTvOnlineTime = null, mTvSite = null, mTvTitle = null;

	private String mFuncId = null;

	private ImageView mIvBack = null;

	private SimpleAdapter mSiteTestAdapter = null;
	/**
	 * One row per trade site in the speed-test dialog, holding a label, the address, the status
	 * text, a numeric string and the SiteInfo itself.
	 */
	private List<Map<String, Object>> mLstSiteData = new ArrayList<Map<String, Object>>();

	private PopupWindow mLoginAccountsWin = null;
	private SimpleAdapter mLoginAccountsAdapter = null;
	/**
	 * Rows of the history popup, index-aligned with the current user's login account list so a
	 * delete can remove the same position from both.
	 */
	private List<Map<String, String>> mLstAccountData = new ArrayList<Map<String, String>>();
	private ImageView mIvAccountList = null;// 历史登录帐号
	private CheckBox mCbSaveAccount = null;

	/**
	 * Resource ids of the two keyboard layouts; onChange switches the current field between them.
	 */
	private int mXmlS2Q = 0, mXmlQ2S = 0;// 符号
											// 与字母键盘布局

	private KeyboardHelper mKeyboardHelper = null;

	private int MSG_NETTEST = 0;
	/**
	 * Latency per site address, written by NettestThread workers and read by mHandler on the main
	 * thread, hence a concurrent map; startNetTestThread clears it before each run.
	 */
	private ConcurrentHashMap<String, Long> mMapTimes = new ConcurrentHashMap<String, Long>();

	private String ITEM_ADDRESS = "address";
	private String ITEM_TIME = "time";

	private String ITEM_TIME_VAL = "time_val";

	private String ITEM_SITE = "site";

	// 测试结果处理
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {

				// Runs once per finished site test; each run relabels every row whose address
				// already has a result, so rows still being tested keep their status text.
				if (msg.what == MSG_NETTEST) {
					for (int i = 0; i < mLstSiteData.size(); i++) {
						Map<String, Object> map = mLstSiteData.get(i);
						String address = (String) map.get(ITEM_ADDRESS);
						if (mMapTimes != null && mMapTimes.containsKey(address)) {
							long time = mMapTimes.get(address);
							map.put(ITEM_TIME_VAL, String.valueOf(time));
							// Integer.MAX_VALUE from the test is shown as more than 5s and
							// Long.MAX_VALUE as no response; any other value is shown in ms, e.g.
							// 120 becomes "120ms".
							if (time == Integer.MAX_VALUE) {
								map.put(ITEM_TIME, "大于5s");
							} else if (time == Long.MAX_VALUE) {
								map.put(ITEM_TIME, "主站未响应");
							} else {
								map.put(ITEM_TIME, time + "ms");
							}

						}

						mSiteTestAdapter.notifyDataSetChanged();
					}

					// The rows are re-sorted after every result, so the order can shift as each
					// site reports.
					Collections.sort(mLstSiteData, new SiteComparator());

					mSiteTestAdapter.notifyDataSetChanged();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * 1 selects the normal trade account list and business type, 2 the margin list; receiveData
	 * and the two switch labels set it.
	 */
	private int mLoginType = 1;
	/**
	 * Raw login type from the extras; 0 means none was given, and any other value hides the mode
	 * switch unless the function id is "0".
	 */
	private int mTempLoginType = 0;

	private TextView mTvCommon = null, mTvMargin = null;
	private ImageView mIvCommon = null, mIvMargin = null;

	private LinearLayout mSwitchArea = null;

	private String mGoodsCode = "";

	/**
	 * Set when the APN warning is first shown, so each later resume of this page connects directly
	 * instead of warning again.
	 */
	private boolean mHasShowDlg = false;

	private TextView mTvOpen = null;
	
	@Override
	protected void initPage() {

		// Layouts and views are looked up by resource name; views that may be absent from the
		// layout are null-checked before use.
		setContentView(getResourceId("layout", "layout_tradelogin"));

		mTvTitle = (TextView) findViewById(getResourceId("id",
				"tradelogin_tv_title"));

		mXmlS2Q = getSymbolsKeyboard();
		mXmlQ2S = getQwertyKeyboard();

		mCbSaveAccount = (CheckBox) findViewById(getResourceId("id",
				"tradelogin_cb_saveaccount"));
		if (mCbSaveAccount != null) {
			mCbSaveAccount
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean isChecked) {
							// The save-account flag is kept per login mode and persisted at once,
							// so toggling it needs no later save.
							AbstractUserInfo userInfo = UserInfo.getInstance()
									.getUser(mLoginType);
							userInfo.setSaveAccount(isChecked);
							userInfo.save(getContext());

						}
					});
		}

		mIvAccountList = (ImageView) findViewById(getResourceId("id",
				"tradelogin_iv_accountlist"));
		if (mIvAccountList != null) {
			mIvAccountList.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showLoginAccountsList(mEdtAccount);
				}
			});

		}
		// 交易站点
		mTvSite = (TextView) findViewById(getResourceId("id",
				"tradelogin_tv_site"));
		if (mTvSite != null) {
			// The label shows the trade site currently in use; tapping it opens the speed-test
			// dialog, where a pick replaces it.
			mTvSite.setText(ServerInfo.SITE_TRADE.mSiteName + "("
					+ ServerInfo.SITE_TRADE.mSiteLine + ")");

			mTvSite.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showNetTestDlg();
				}
			});
		}

		UserInfo userInfo = UserInfo.getInstance();

		mIvBack = (ImageView) findViewById(getResourceId("id",
				"tradelogin_iv_back"));
		mIvBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 资金账号
		mEdtAccount = (EditText) findViewById(getResourceId("id",
				"tradelogin_edt_account"));

		// Returning true consumes the touch, so the field does not handle it itself; instead the
		// custom keyboard opens on this field with the symbol layout.
		mEdtAccount.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtAccount, mXmlS2Q);
				return true;
			}
		});
		// 通讯密码
		mEdtCommPwd = (EditText) findViewById(getResourceId("id",
				"tradelogin_edt_commpwd"));

		mEdtCommPwd.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtCommPwd, mXmlS2Q);
				return true;
			}
		});
		// 交易密码
		mEdtTradePwd = (EditText) findViewById(getResourceId("id",
				"tradelogin_edt_tradepwd"));

		mEdtTradePwd.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtTradePwd, mXmlS2Q);
				return true;
			}
		});
		// 在线时长
		mTvOnlineTime = (TextView) findViewById(getResourceId("id",
				"tradelogin_tv_onlinetime"));

		mTvOnlineTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showChooseTimeoutDlg();
			}
		});
		// The stored online time is in milliseconds and is shown in minutes, e.g. 1800000 / 1000 /
		// 60 = 30.
		int time = userInfo.getOnlineTime();
		mTvOnlineTime.setText(String.valueOf(time / 1000 / 60) + "分钟");

		/* ----帐号类型----- */
		mSpAccountType = (Spinner) findViewById(getResourceId("id",
				"tradelogin_sp_accounttype"));
		// Backed by mLstTypes, so this adapter reflects whatever switchLoginType last filled in.
		mSimpleAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, mLstTypes);
		mSimpleAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpAccountType.setAdapter(mSimpleAdapter);

		mSpAccountType
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int index, long arg3) {
						// Any change of account type clears both passwords before the account
						// field is refilled.
						clearPwds();
						String accountType = mLstAccountTypes.get(index).get(
								ITEM_ID);

						AbstractUserInfo userInfo = UserInfo.getInstance()
								.getUser(mLoginType);
						LoginAccountInfo lastAccountInfo = userInfo
								.getLastLoginAccount();

						// If the last saved account has the chosen type, its account and
						// communication password are restored and the keyboard moves to the trade
						// password; otherwise the account field gets a default prefix.
						if (lastAccountInfo != null) {
							String lastAccountType = lastAccountInfo
									.getAccountType();

							if (lastAccountType.equals(accountType)) {
								String account = lastAccountInfo.getAccount();
								mEdtAccount.setText(account);
								mEdtCommPwd.setText(lastAccountInfo
										.getAuthPwd());
								mKeyboardHelper
										.showKeyboard(mEdtTradePwd, mXmlS2Q);
							} else {
								// 上海A股
								if ("0".equals(accountType)) {
									if (mLoginType == 2) {
										mEdtAccount.setText("E");
									} else {
										mEdtAccount.setText("A");
									}
									mEdtAccount.setSelection(1);
								}
								// 上海B股
								else if ("2".equals(accountType)) {
									mEdtAccount.setText("C");
									mEdtAccount.setSelection(1);
								}
								// 资金账号,深圳A股,深圳B股
								else {
									mEdtAccount.setText("");
								}
								mKeyboardHelper.showKeyboard(mEdtAccount,
										mXmlS2Q);
							}
						} else {
							// 上海A股
							if ("0".equals(accountType)) {
								if (mLoginType == 2) {
									mEdtAccount.setText("E");
								} else {
									mEdtAccount.setText("A");
								}
								mEdtAccount.setSelection(1);
							}
							// 上海B股
							else if ("2".equals(accountType)) {
								mEdtAccount.setText("C");
								mEdtAccount.setSelection(1);
							}
							// 资金账号,深圳A股,深圳B股
							else {
								mEdtAccount.setText("");
							}
							mKeyboardHelper.showKeyboard(mEdtAccount, mXmlS2Q);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		mBtnLogin = (Button) findViewById(getResourceId("id",
				"tradelogin_btn_login"));
		mBtnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String account = mEdtAccount.getText().toString();
				// Fields are checked in the order account, trade password, communication password;
				// the first empty one shows a tip and stops the login.
				if (account.length() == 0) {
					showTip("请输入交易账号!");
					return;
				}
				String tradePwd = mEdtTradePwd.getText().toString();
				if (tradePwd.length() == 0) {
					showTip("请输入交易密码!");
					return;
				}
				String commTrade = mEdtCommPwd.getText().toString();
				if (commTrade.length() == 0) {
					showTip("请输入通讯密码!");
					return;
				}
				// The type id is taken by spinner position, which relies on mLstAccountTypes being
				// index-aligned with mLstTypes.
				String accountType = mLstAccountTypes.get(
						mSpAccountType.getSelectedItemPosition()).get(ITEM_ID);

				// The auth type is always "1"; the communication password is passed as the auth
				// password.
				requestUserLogin(accountType, account, "1",
						commTrade, tradePwd);
			}
		});

		mBtnOpen = (Button) findViewById(getResourceId("id",
				"tradelogin_btn_open"));
		if (mBtnOpen != null) {
			mBtnOpen.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Both open-account controls only delegate to the listener registered on
					// TradeManager, and do nothing when none is set.
					TradeManager tradeManager = TradeManager
							.getInstance(getContext().getApplicationContext());
					OnOpenAccountListener listener = tradeManager
							.getOpenAccountListener();
					if (listener != null) {
						listener.doOpen(getContext());
					}

				}
			});
		}
		mTvOpen = (TextView) findViewById(getResourceId("id", "trade_tv_open"));
		if (mTvOpen != null) {
			mTvOpen.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					TradeManager tradeManager = TradeManager
							.getInstance(getContext().getApplicationContext());
					OnOpenAccountListener listener = tradeManager
							.getOpenAccountListener();
					if (listener != null) {
						listener.doOpen(getContext());
					}
					
				}
			});
		}

		// 数据请求对话框
		mProgressDlg = new ProgressDialog(getContext());
		mProgressDlg.setMessage("数据请求中...");
		// Cancelling the progress dialog cancels the pending TradeManager requests.
		mProgressDlg.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				TradeManager.getInstance(getContext()).cancelRequests();
			}
		});

		mTvCommon = (TextView) findViewById(getResourceId("id",
				"tradelogin_tv_common"));
		if (mTvCommon != null) {
			mTvCommon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The mode is set before switchLoginType, which reads it to rebuild the lists,
					// title and restored account.
					mLoginType = 1;
					switchLoginType();

				}
			});
		}

		mTvMargin = (TextView) findViewById(getResourceId("id",
				"tradelogin_tv_margin"));
		if (mTvMargin != null) {
			mTvMargin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mLoginType = 2;
					switchLoginType();

				}
			});
		}

		mIvCommon = (ImageView) findViewById(getResourceId("id",
				"tradelogin_iv_common"));

		mIvMargin = (ImageView) findViewById(getResourceId("id",
				"tradelogin_iv_margin"));

		mSwitchArea = (LinearLayout) findViewById(getResourceId("id",
				"tradelogin_ll_switcharea"));

		TextView tvHelp = (TextView) findViewById(getResourceId("id",
				"tradelogin_tv_help"));
		if (tvHelp != null) {
			tvHelp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
				}
			});
		}
	}

	@Override
	protected void initData() {
		// The keyboard helper has to exist before switchLoginType runs, because that method opens
		// the keyboard on a field.
		mKeyboardHelper = new KeyboardHelper(getContext(),
				(KeyboardView) findViewById(getResourceId("id",
						"tradelogin_keyboardview")));
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		mKeyboardHelper
				.setOnKeyDownListener(new KeyboardHelper.OnKeyDownListener() {

					@Override
					public boolean onKeyDown(EditText v, int key) {

						boolean handled = false;
						// Delete on a password field clears the whole field and marks the key
						// handled; delete on the account field clears both passwords and returns
						// false, so the key is not marked handled here.
						if (key == Keyboard.KEYCODE_DELETE) {
							if (v == mEdtCommPwd || v == mEdtTradePwd) {
								handled = true;
								v.setText("");
							} else if (v == mEdtAccount) {
								clearPwds();
								handled = false;
							}

						}
						return handled;
					}
				});

		mKeyboardHelper
				.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {

					@Override
					public void onChange() {

						// 字符
						if (mKeyboardHelper.getKeyboardXml() == mXmlS2Q) {

							mKeyboardHelper.showKeyboard(
									mKeyboardHelper.getEditText(), mXmlQ2S);
						} else {

							mKeyboardHelper.showKeyboard(
									mKeyboardHelper.getEditText(), mXmlS2Q);
						}

					}

					@Override
					public void onDone() {

					}

					@Override
					public void onShift() {
					}
				});
		
		// Called last so the mode, lists and keyboard are all ready when the saved account is
		// restored.
		switchLoginType();
	}

	private void switchLoginType() {
		// Both lists are cleared and rebuilt together to keep their indexes aligned.
		mLstAccountTypes.clear();
		mLstTypes.clear();

		if (mLoginType == 2) {
			mTvTitle.setText("融资融券登录");
			for (int i = 0; i < NAMES_ACCOUNT_MARGIN.length; i++) {
				Map<String, String> map = new HashMap<String, String>();
				map.put(ITEM_NAME, NAMES_ACCOUNT_MARGIN[i]);
				map.put(ITEM_ID, TYPES_ACCOUNT_MARGIN[i]);
				mLstAccountTypes.add(map);
				mLstTypes.add(NAMES_ACCOUNT_MARGIN[i]);
			}

			if (mIvCommon != null) {
				mIvCommon.setVisibility(View.INVISIBLE);
				mIvMargin.setVisibility(View.VISIBLE);
			}

		} else {
			mTvTitle.setText("普通交易登录");
			for (int i = 0; i < NAMES_ACCOUNT_TRADE.length; i++) {
				Map<String, String> map = new HashMap<String, String>();
				map.put(ITEM_NAME, NAMES_ACCOUNT_TRADE[i]);
				map.put(ITEM_ID, TYPES_ACCOUNT_TRADE[i]);
				mLstAccountTypes.add(map);
				mLstTypes.add(NAMES_ACCOUNT_TRADE[i]);
			}
			if (mIvCommon != null) {
				mIvCommon.setVisibility(View.VISIBLE);
				mIvMargin.setVisibility(View.INVISIBLE);
			}
		}

		// The mode switch is hidden once a user is logged in; otherwise it shows only when no
		// login type was passed or the function id is "0".
		if (mSwitchArea != null) {
			if (UserInfo.getInstance().isLogined()) {
				mSwitchArea.setVisibility(View.GONE);
			} else {
				if (mTempLoginType == 0 || "0".equals(mFuncId)) {
					mSwitchArea.setVisibility(View.VISIBLE);
				} else {
					mSwitchArea.setVisibility(View.GONE);
				}

			}

		}

		// Account data is kept per mode, so normal and margin logins each restore their own last
		// account and save flag.
		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(mLoginType);

		if (mCbSaveAccount != null) {
			mCbSaveAccount.setChecked(userInfo.isSaveAccount());
		}
		LoginAccountInfo lastAccountInfo = userInfo.getLastLoginAccount();

		if (lastAccountInfo != null) {
			String accountType = lastAccountInfo.getAccountType();
			// The index stays 0 when the saved type is not in this mode's list, e.g. a saved type
			// "3" in margin mode selects the first entry.
			int index = 0;

			if (mLoginType == 2) {
				for (int i = 0; i < TYPES_ACCOUNT_MARGIN.length; i++) {
					if (TYPES_ACCOUNT_MARGIN[i].equals(accountType)) {
						index = i;
						break;
					}
				}
			} else {
				for (int i = 0; i < TYPES_ACCOUNT_TRADE.length; i++) {
					if (TYPES_ACCOUNT_TRADE[i].equals(accountType)) {
						index = i;
						break;
					}
				}
			}

			mEdtAccount.setText(lastAccountInfo.getAccount());
			mEdtCommPwd.setText(lastAccountInfo.getAuthPwd());

			mSpAccountType.setSelection(index);

			mKeyboardHelper.showKeyboard(mEdtTradePwd, mXmlS2Q);

		} else {
			mEdtAccount.setText("");
			mSpAccountType.setSelection(0);
			mKeyboardHelper.showKeyboard(mEdtAccount, mXmlS2Q);
		}

		mSimpleAdapter.notifyDataSetChanged();

		// The history button shows only with more than one saved account: a count of 1 hides it.
		if (mIvAccountList != null) {
			int count = userInfo.getLoginAccounts().size();
			mIvAccountList.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
		}

		mTradeManager = TradeManager.getInstance(getModule()
				.getApplicationContext());

		// The client is set up only once; later mode switches reuse it.
		if (!mTradeManager.hasInit()) {
			mTradeManager.initClient(false);
		}

		// Once TradeManager is logged in, the whole row holding the site label is hidden, so the
		// site can no longer be changed.
		if (mTradeManager.isLogined()) {
			((View) mTvSite.getParent()).setVisibility(View.GONE);
		}
	}

	private void clearPwds() {
		mEdtTradePwd.setText("");
		mEdtCommPwd.setText("");
	}

	/**
	 * 交易站点测速
	 */
	private void showNetTestDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("交易站点测速");

		View view = View.inflate(getContext(),
				getResourceId("layout", "layout_tradelogin_dlgview"), null);

		builder.setView(view);
		
		builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int arg1) {
				// The dialog's field is found on the superclass of its runtime class; any failure
				// is only printed.
				try {
					Field field = dlg.getClass().getSuperclass()
							.getDeclaredField("mShowing");
					field.setAccessible(true);
					// 将mShowing变量设为true，使对话框可以关闭
					field.set(dlg, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		builder.setNeutralButton("测速", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int arg1) {
				// Setting the field to false before the click's automatic dismiss keeps the dialog
				// open, so the rerun results stay visible.
				startNetTestThread();
				try {
					Field field = dlg.getClass().getSuperclass()
							.getDeclaredField("mShowing");
					field.setAccessible(true);
					// 将mShowing变量设为false，表示对话框已关闭
					field.set(dlg, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
		});
		final AlertDialog dlg = builder.create();
		// Back and outside touches are ignored, so only the buttons or a list pick close the
		// dialog.
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		dlg.show();
		
		List<SiteInfo> siteInfos = ServerInfo.getInstance().getSiteInfos(
				"trade");
		// Rows are rebuilt from the current site list each time the dialog opens, so results from
		// an earlier test are dropped.
		mLstSiteData.clear();
		for (int i = 0; i < siteInfos.size(); i++) {
			SiteInfo siteInfo = siteInfos.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", siteInfo.mSiteName + "(" + siteInfo.mSiteLine + ")");
			map.put(ITEM_ADDRESS, siteInfo.mSiteAddress);
			map.put(ITEM_TIME, "连接中...");
			map.put(ITEM_TIME_VAL, "0");
			map.put(ITEM_SITE, siteInfo);

			mLstSiteData.add(map);
		}

		ListView lv = (ListView) view.findViewById(getResourceId("id",
				"dlg_listview"));

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {

				// A pick makes this site the global trade site, updates the label and restores the
				// field to true, since the test button may have set it to false; then the dialog
				// closes and the page reconnects.
				ServerInfo.SITE_TRADE = (SiteInfo) mLstSiteData.get(index)
						.get(ITEM_SITE);

				mTvSite.setText(ServerInfo.SITE_TRADE.mSiteName + "("
						+ ServerInfo.SITE_TRADE.mSiteLine + ")");

				try {
					Field field = dlg.getClass().getSuperclass()
							.getDeclaredField("mShowing");
					field.setAccessible(true);
					// 将mShowing变量设为true，使对话框可以关闭
					field.set(dlg, true);
				} catch (Exception e) {
					e.printStackTrace();
				}

				dlg.dismiss();
				// 连接服务器
				connect2Server();

			}
		});

		// The adapter is created after the rows are filled and before the test starts, because
		// startNetTestThread and mHandler notify it.
		mSiteTestAdapter = new SimpleAdapter(getContext(), mLstSiteData,
				getResourceId("layout", "layout_tradelogin_dlglistitem"),
				new String[] { "name", ITEM_TIME }, new int[] {
						getResourceId("id", "item_tv_name"),
						getResourceId("id", "item_tv_time") });

		lv.setAdapter(mSiteTestAdapter);

		startNetTestThread();
	}

	/**
	 * 选择超时时间
	 */
	private void showChooseTimeoutDlg() {
		final int onlineTimes[] = UserInfo.ONLINETIMES;
		UserInfo userInfo = UserInfo.getInstance();
		int onlineTime = userInfo.getOnlineTime();
		String times[] = new String[onlineTimes.length];
		int index = 0;
		// Each entry is labelled in minutes and preselected when minutes * 60 * 1000 equals the
		// stored time, e.g. 30 matches 1800000; with no match the first entry stays selected.
		for (int i = 0; i < times.length; i++) {
			times[i] = onlineTimes[i] + "分钟";
			int millisecs = onlineTimes[i] * 60 * 1000;
			if (onlineTime == millisecs) {
				index = i;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setSingleChoiceItems(times, index,
				new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						UserInfo userInfo = UserInfo.getInstance();

						// The chosen entry is stored and persisted at once, and the dialog closes
						// on the first tap.
						userInfo.setOnlineTime(onlineTimes[index]);
						userInfo.save(getContext());

						mTvOnlineTime.setText(onlineTimes[index] + "分钟");
						dialog.dismiss();
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * 显示登录帐号列表
	 */
	private void showLoginAccountsList(View view) {

		// The popup and its rows are built only on the first call; later calls just show it again.
		if (mLoginAccountsWin == null) {
			mLoginAccountsWin = new PopupWindow(getContext());

			fixPopupWindow(mLoginAccountsWin);

			// The popup takes the anchor's measured width, so it lines up under the account field.
			mLoginAccountsWin.setWidth(view.getMeasuredWidth());
			mLoginAccountsWin.setHeight(LayoutParams.WRAP_CONTENT);

			mLoginAccountsWin.setBackgroundDrawable(new ColorDrawable(
					Color.WHITE));

			mLoginAccountsWin.setOutsideTouchable(true);
			mLoginAccountsWin.setTouchable(true);
			mLoginAccountsWin.setFocusable(true);

			ListView lv = new ListView(getContext());
			lv.setCacheColorHint(0);

			lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int index, long arg3) {
					mLoginAccountsWin.dismiss();

					clearPwds();
					// A pick fills the account and its communication password, moves the caret to
					// the end if the field is focused, and selects the matching account type, or
					// index 0 when none matches.
					Map<String, String> map = mLstAccountData.get(index);

					String account = map.get("name");
					String authPwd = map.get("authPwd");

					mEdtAccount.setText(account);
					mEdtCommPwd.setText(authPwd);
					if (mEdtAccount.isFocused()) {
						mEdtAccount.setSelection(account.length());
					}
					String accountType = map.get("type");
					int accountTypeIndex = 0;

					if (mLoginType == 2) {
						for (int i = 0; i < TYPES_ACCOUNT_MARGIN.length; i++) {
							if (TYPES_ACCOUNT_MARGIN[i].equals(accountType)) {
								accountTypeIndex = i;
								break;
							}
						}
					} else {
						for (int i = 0; i < TYPES_ACCOUNT_TRADE.length; i++) {
							if (TYPES_ACCOUNT_TRADE[i].equals(accountType)) {
								accountTypeIndex = i;
								break;
							}
						}
					}

					mSpAccountType.setSelection(accountTypeIndex);

				}
			});

			mLstAccountData.clear();

			AbstractUserInfo userInfo = UserInfo.getInstance().getUser(
					mLoginType);
			// This is the user's own list; a delete removes the same position from it and from
			// mLstAccountData so both stay aligned.
			final List<LoginAccountInfo> loginAccounts = userInfo
					.getLoginAccounts();
			for (int i = 0; i < loginAccounts.size(); i++) {
				LoginAccountInfo accountInfo = loginAccounts.get(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", accountInfo.getAccount());
				map.put("authPwd", accountInfo.getAuthPwd());
				map.put("authType", accountInfo.getAuthType());
				map.put("type", accountInfo.getAccountType());
				mLstAccountData.add(map);
			}

			mLoginAccountsAdapter = new SimpleAdapter(getContext(),
					mLstAccountData,
					getResourceId("layout", "layout_tradelogin_accountlistitem"),
					new String[] { "name" },
					new int[] { getResourceId("id", "item_tv_name") }) {
				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					ImageView ivDel = (ImageView) v.findViewById(getResourceId(
							"id", "item_iv_del"));

					ivDel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Removing the last row also closes the popup and hides the history
							// button; every delete is persisted through UserInfo.save.
							mLstAccountData.remove(position);
							loginAccounts.remove(position);
							mLoginAccountsAdapter.notifyDataSetChanged();

							if (mLstAccountData.size() == 0) {
								mLoginAccountsWin.dismiss();
								mIvAccountList.setVisibility(View.GONE);
							}

							UserInfo userInfo = UserInfo.getInstance();
							// 保存登陆帐号
							userInfo.save(getContext());

						}
					});

					return v;
				}
			};

			lv.setAdapter(mLoginAccountsAdapter);

			mLoginAccountsWin.setContentView(lv);
		}

		// Shown only when not already visible, so repeated taps do not open it twice.
		if (!mLoginAccountsWin.isShowing()) {
			mLoginAccountsWin.showAsDropDown(view);
		}

	}

	private void startNetTestThread() {
		// Old results are cleared, every row goes back to "connecting" with Integer.MAX_VALUE as
		// its numeric value, and one thread per row tests its address.
		mMapTimes.clear();
		for (int i = 0; i < mLstSiteData.size(); i++) {
			Map<String, Object> map = mLstSiteData.get(i);
			map.put(ITEM_TIME, "连接中...");
			map.put(ITEM_TIME_VAL, String.valueOf(Integer.MAX_VALUE));
			new NettestThread((String) map.get(ITEM_ADDRESS)).start();
		}
		mSiteTestAdapter.notifyDataSetChanged();
	}

	@Override
	protected void receiveData(Bundle bundle) {

		// A null bundle leaves every field at its default, so the page starts in normal mode.
		if (bundle != null) {
			if (bundle.containsKey(EXTRA_KEY_FUNCID)) {
				mFuncId = bundle.getString(EXTRA_KEY_FUNCID);
			}

			if (bundle.containsKey(EXTRA_KEY_LOGINTYPE)) {
				mTempLoginType = bundle.getInt(EXTRA_KEY_LOGINTYPE);
			}

			if (bundle.containsKey(EXTRA_KEY_GOODSCODE)) {
				mGoodsCode = bundle.getString(EXTRA_KEY_GOODSCODE);
			}
			// A login type of 0 or none given falls back to normal mode 1; any other value is used
			// as is.
			if (mTempLoginType == 0) {
				mLoginType = 1;
			} else {
				mLoginType = mTempLoginType;
			}

		}
	}

	/**
	 * Tests one address off the main thread, because the measurement blocks.
	 */
	class NettestThread extends Thread {
		private String mAddress = null;

		public NettestThread(String address) {
			mAddress = address;
		}

		@Override
		public void run() {
			// The result is put in the map before the message is sent, so the handler always finds
			// it.
			long currTime = ServerManager.nettest(mAddress);

			mMapTimes.put(mAddress, currTime);

			Message msg = new Message();
			msg.what = MSG_NETTEST;
			mHandler.sendMessage(msg);
		}

	}

	@Override
	protected void onPageResume() {
		super.onPageResume();

		// The preferred APN decides the first step: on a WAP APN the first resume only shows the
		// warning; later resumes, or other APNs, connect at once.
		String apnType = getApnType(getContext());

		if (CTWAP.equals(apnType)) {
			if (!mHasShowDlg) {
				showChooseApn("您当前的联网方式CTWAP登录不了交易站点，请到手机的'设置->移动网络->接入点名称'中切换为CTNET!");
			} else {
				connect2Server();
			}
		} else if (CMWAP.equals(apnType)) {
			if (!mHasShowDlg) {
				showChooseApn("您当前的联网方式CMWAP登录不了交易站点，请到手机的'设置->移动网络->接入点名称'中切换为CMNET!");
			} else {
				connect2Server();
			}
		} else {
			connect2Server();
		}

	}

	/**
	 * 
	 * 连接服务器
	 */
	private void connect2Server() {
		try {
			UserInfo userInfo = UserInfo.getInstance();
			// Connects only when no user is logged in, with business type 9 for margin mode and 1
			// otherwise; any exception is only printed.
			if (!userInfo.isLogined()) {

				byte bizType = 1;
				if (mLoginType == 2) {
					bizType = 9;
				}
				mTradeManager.connect(new IPackageHandler() {
					@Override
					public void onRequestStart() {
						showProgress();

					}

					@Override
					public void onRequestSuccess(DataPackageImpl pkg) {

						
					}

					@Override
					public void onRequestFinish() {
						dismissProgress();

					}

					@Override
					public void onRequestFail(String msg) {
						showTip(msg);
					}
				}, bizType);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPageDestroy() {
		super.onPageDestroy();

	}

	/**
	 * 登录
	 * 
	 * @param accountType
	 * @param account
	 * @param authType
	 * @param authPwd
	 * @param tradePwd
	 */
	private void requestUserLogin(String accountType, String account,
			String authType, String authPwd, String tradePwd) {
		// The progress dialog is shown at once and again from onRequestStart; onRequestFinish
		// hides it.
		showProgress();

		final UserLoginPackage pkg;
		// Head code 3001 is used when no user is logged in and 3061 when one already is.
		if (!UserInfo.getInstance().isLogined()) {
			pkg = new UserLoginPackage(new TradeHead((short) 3001));

		} else {
			pkg = new UserLoginPackage(new TradeHead((short) 3061));

		}

		if (mLoginType == 2) {
			pkg.setBIZType(TradeHead.BIZTYPE_SHORTSELL);
		} else {
			pkg.setBIZType(TradeHead.BIZTYPE_COMM);
		}

		pkg.setAccountType(accountType);
		pkg.setAccount(account);
		pkg.setAuthPwd(authPwd);
		pkg.setAuthType(authType);
		pkg.setTradePwd(tradePwd);
		mTradeManager.sendPackage(pkg, new IPackageHandler() {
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
			public void onRequestSuccess(DataPackageImpl pkg) {

				if (pkg instanceof UserLoginPackage) {
					UserInfo userInfo = UserInfo.getInstance();
					// Success is acted on only if the user is now logged in for this mode;
					// otherwise nothing happens after the progress dialog closes.
					if (userInfo.isLogined(mLoginType)) {
						// With no function id the page returns result 999: through the module when
						// hosted in TradeModule, or with a bundle holding the login type.
						if (mFuncId == null) {
							if (getActivity() instanceof TradeModule) {
								getModule().setResult(999);
								finish();
							} else {
								Bundle bundle = new Bundle();
								bundle.putInt("logintype", mLoginType);
								setResult(999, bundle);
								finish();
							}

						} else {
							// Function id "20006" opens TransferHomePage and "20009" opens
							// ChangePwdHome, each with the login type, and flag 1 when hosted in
							// TradeModule.
							if (mFuncId.equals("20006")) {
								PageIntent intent = new PageIntent(
										TradeLoginPage.this,
										TransferHomePage.class);
								Bundle bundle = new Bundle();
								bundle.putInt("key_logintype", mLoginType);
								intent.setArguments(bundle);

								if (getActivity() instanceof TradeModule) {
									intent.setFlags(1);
								}

								startPage(intent);

							} else if (mFuncId.equals("20009")) {
								PageIntent intent = new PageIntent(
										TradeLoginPage.this, ChangePwdHome.class);
								Bundle bundle = new Bundle();
								bundle.putInt("key_logintype", mLoginType);
								intent.setArguments(bundle);
								if (getActivity() instanceof TradeModule) {
									intent.setFlags(1);
								}
								startPage(intent);

							} else {
								// Any other id is returned with result 999 together with the login
								// type and goods code, for the caller to handle.
								Bundle bundle = new Bundle();
								bundle.putString("data", mFuncId);
								bundle.putInt("logintype", mLoginType);
								bundle.putString(EXTRA_KEY_GOODSCODE,
										mGoodsCode);

								if (getActivity() instanceof TradeModule) {
									Intent intent = new Intent();
									intent.putExtras(bundle);

									getModule().setResult(999, intent);
									finish();

								} else {
									setResult(999, bundle);
									finish();
								}

							}
						}
					}

				}
			}
		});
	}

	@Override
	public void finish() {
		// Exceptions from the parent finish are printed rather than passed to the caller.
		try {
			super.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String CTWAP = "ctwap";
	private String CMWAP = "cmwap";

	private Uri PREFERRED_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");

	public String getApnType(Context context) {
		// Returns "nomatch" unless the preferred APN's "apn" column starts with one of the two
		// prefixes, e.g. "cmwap" gives CMWAP; any failure in the query also leaves "nomatch".
		String apntype = "nomatch";
		try {
			Cursor c = context.getContentResolver().query(PREFERRED_APN_URI,
					null, null, null, null);
			c.moveToFirst();
			String user = c.getString(c.getColumnIndex("apn"));
			if (user.startsWith(CTWAP)) {
				apntype = CTWAP;
			} else if (user.startsWith(CMWAP)) {
				apntype = CMWAP;
			}
		} catch (Exception e) {
		}
		return apntype;
	}

	// 在android 4.0以下版本中，替换PopupWindow的滚动监听，仅在mAnchor不为空时调用原监听
	protected void fixPopupWindow(final PopupWindow popWin) {
		// From SDK 14 up the method returns at once and the window keeps its own listener.
		if (popWin == null || Build.VERSION.SDK_INT >= 14)
			return; // 4.0及以上版本不需要
		try {
			final Field fAnchor = PopupWindow.class
					.getDeclaredField("mAnchor");
			fAnchor.setAccessible(true);
			final Field listener = PopupWindow.class
					.getDeclaredField("mOnScrollChangedListener");
			listener.setAccessible(true);
			// 原有的OnScrollChangedListener
			final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) listener
					.get(popWin);

			final ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
				public void onScrollChanged() {
					try {
						final View mAnchor = (View) fAnchor.get(popWin);
						if (mAnchor != null)
							originalListener.onScrollChanged();
					} catch (Exception e) { // 发生异常，吞掉
						e.printStackTrace();
					}
				}
			};
			// If any reflection step fails before this line, the window keeps its original
			// listener.
			listener.set(popWin, newListener); // 替换popwindow当前的OnScrollChangedListener
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void gotoApnSettings() {
		// Opens the system APN settings screen; the caller catches any failure to start it.
		Intent intent = new Intent("android.settings.APN_SETTINGS");
		startActivity(intent);
	}

	private void showChooseApn(String msg) {
		// The flag is set before the dialog shows, so every later resume connects directly.
		mHasShowDlg = true;

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("温馨提示");
		builder.setMessage(msg);

		builder.setPositiveButton("马上设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				try {
					gotoApnSettings();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// Declining connects right away, while the settings button does not connect; the dialog
		// cannot be cancelled, so one of the two must be chosen.
		builder.setNegativeButton("暂不设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				connect2Server();
			}
		});

		AlertDialog dlg = builder.create();
		dlg.setCancelable(false);
		dlg.show();
	}

}
