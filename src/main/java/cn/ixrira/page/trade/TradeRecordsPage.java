/*
 * Shows a paged list of trade records fetched through TradeManager. The list can have an optional
 * date-range bar, a load-more footer, and tap-to-cancel or tap-for-detail on each row. initData
 * maps mFuncId to a request package id and the flags mHasDate, mIsToday and mCanCancel.
 * requestRecordsList reads those flags to fill each outgoing request, and on success either
 * replaces or appends rows in mRecordsWrapper. initData uses the date bar and wrapper built in
 * initPage, so initPage must run first. The setters only take effect if called before the init
 * methods and the bar creation read their fields.
 */
package cn.ixrira.page.trade;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuImgItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Page state is driven by mFuncId. After initData, the fields mPackageId, mHasDate, mIsToday and
 * mCanCancel stay fixed, and every list request and row tap consults them.
 */
public class TradeRecordsPage extends TradeImpl {

	/** 附加参数：复用的Item条目布局 */
	public static final String EXTRA_KEY_ITEM_LAYOUTID = "key_item_layoutid";
	/**
	 * Shows the record rows. Header views shift click positions, so the item listener corrects for
	 * them.
	 */
	private ListView mLvRecords = null;
	/**
	 * Holds the loaded rows. Its data count is the start position for the next load-more request.
	 */
	private Wrapper mRecordsWrapper = null;
	private LinearLayout mDateBar = null;
	/**
	 * Starts seven days before today. The date chooser edits it together with mTvStartDate.
	 */
	private Calendar mStartCalendar = null;
	private Calendar mEndCalendar = null;
	private TextView mTvStartDate = null;
	private TextView mTvEndDate = null;
	private TextView mTvQuery = null;
	/**
	 * Set once in initPage. Requests read the date TextViews, not these strings, so a date picked
	 * later is sent even though this field is unchanged.
	 */
	private String mStartDate = ""; // yyyy-MM-dd格式
	private String mEndDate = ""; // yyyy-MM-dd格式
	private InfoEmptyHelper mEmptyHelper = null;
	/**
	 * Footer helper for paging. It is the status target passed to requestRecordsList when loading
	 * more.
	 */
	private InfoMoreHelper mMoreHelper = null;
	/** 保存 "创建列表信息" 哈希字典 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();
	/** 是否有日期栏 */
	private boolean mHasDate = false;
	/** 是否默认查当天的 （注意，当天查询时不用传时间参数，所以与mHasDate要区别对待） */
	private boolean mIsToday = false;
	/** requestId的缓存 */
	private short mPackageId = 0;
	/** 是否可以点击Item进行撤单 */
	private boolean mCanCancel = false;
	/** 复用Item条目的布局Id */
	private int mItemLayoutId = 0;
	/** 标题栏 */
	private int mTitleBarId = 0;
	/** 界面中要查询的交易类型(融资买入,...) */
	private int mMarginType = 0;
	/** 融资买入：待还 */
	public static final int MARGINTYPE_RZ_UNDONE = 0;
	/** 融券卖空：待还 */
	public static final int MARGINTYPE_RQ_UNDONE = 1;
	/** 融资买入：已还 */
	public static final int MARGINTYPE_RZ_DONE = 2;
	/** 融券卖空：已还 */
	public static final int MARGINTYPE_RQ_DONE = 3;
	/**
	 * Created in onCreatePageBarMenu and null before that, so the request callbacks check it
	 * before switching children.
	 */
	private ViewSwitcher mRefreshView = null;
	/** 合同状态(0 未还、1已还) (在融资融券负债中用到) */
	private String mContractStatus = "";

	@Override
	protected void initPage() {
		// 初始化结果列表
		mLvRecords = (ListView) findViewById(R.id.records_listview);
		// A row tap either offers to cancel the entrust or opens a detail view, depending on
		// mCanCancel.
		mLvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter position counts header views, so they are subtracted. Anything
				// outside 0..dataCount-1, such as a header or footer tap, is ignored.
				position -= mLvRecords.getHeaderViewsCount();
				if (position >= 0 && position < mRecordsWrapper.getDataCount()) {
					if (mCanCancel) {
						// The row map holds the fields of the server response. The cancel request
						// copies its keys from here.
						final Map<String, Object> map = mRecordsWrapper.getItem(position);
						String code = (String) map.get("entrust_no");
						showConfirm("是否确定撤销委托号为:" + code + "的这笔委托?", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only these four func ids have a cancel request. For any other id
								// with mCanCancel set, confirming sends nothing.
								if ("21003".equals(mFuncId)) {
									requestCancelStock(map);
								} else if ("21042".equals(mFuncId)) {
									requestCancelFund(map);
								} else if ("21017".equals(mFuncId)) {
									requestCancelMargin(map);
								} else if ("21066".equals(mFuncId)) {
									requestCancelDBP(map);
								}
							}
						});
					} else {
						final Map<String, Object> map = mRecordsWrapper.getItem(position);

						Function func = FunctionFactory.getInstance().createFunction(mFuncId);
						func.getFuncName();
						// mLstPairs is filled from the first successful list response, so it is
						// empty if no list has loaded yet.
						gotoRecordDetail("记录详情", mLstPairs, map);
					}
				}
			}
		});
		// Wraps the ListView's current adapter. The click listener above reads this field only
		// when a tap happens, after this assignment.
		mRecordsWrapper = new Wrapper(mLvRecords.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> data, int itemLayoutResId, View convertView) {
				convertView = super.getView(position, data, itemLayoutResId, convertView);
				return convertView;
			}
		};
		

		// 网络状态监视助手
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		// Retry reloads from position 0 and reports state through mEmptyHelper.
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});

		// 初始化“加载更多”助手
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current row count becomes the start position. With 20 rows loaded, the
				// request starts at 20, and onReceive appends because the start is not 0.
				requestRecordsList(mRecordsWrapper.getDataCount(), mMoreHelper);
			}
		});
		
		// 日期栏
		mDateBar = (LinearLayout) findViewById(R.id.records_datebar);
		// Both calendars start at the current time. Only the start calendar is moved back.
		mStartCalendar = Calendar.getInstance();
		mEndCalendar = Calendar.getInstance();
		mTvStartDate = (TextView) findViewById(R.id.datebar_tv_startdate);
		int date = mStartCalendar.get(Calendar.DAY_OF_MONTH);
		// Calendar is lenient by default, so a day below 1 rolls into the previous month. On the
		// 3rd, 3 - 7 = -4 gives the date seven days earlier in the prior month.
		mStartCalendar.set(Calendar.DAY_OF_MONTH, date - 7);
		mStartDate = FORMAT_DASH.format(mStartCalendar.getTime());
		mTvStartDate.setText(mStartDate);
		mTvStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen date ends up in the TextView, and requestRecordsList later reads the
				// date from there.
				showDateChooseDlg("yyyy-MM-dd", mStartCalendar, mTvStartDate);
			}
		});
		mTvEndDate = (TextView) findViewById(R.id.datebar_tv_enddate);
		mEndDate = FORMAT_DASH.format(mEndCalendar.getTime());
		mTvEndDate.setText(mEndDate);
		mTvEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateChooseDlg("yyyy-MM-dd", mEndCalendar, mTvEndDate);
			}
		});
		mTvQuery = (TextView) findViewById(R.id.datebar_tv_query);
		mTvQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Query always restarts from the first page with the new dates.
				requestData();
			}
		});

		// 添加标题栏
		if (mTitleBarId != 0) {
			// The title bar is bound only if setTitleBarId was called before initPage.
			bindBar(mTitleBarId);
		}
	}

	@Override
	protected void initData() {
		// Each func id picks a package id and flags. An id not listed here keeps mPackageId at 0
		// and all flags false, which means no date bar and no cancel.
		if ("21021".equals(mFuncId)) {
			mPackageId = 3207;
			// 当日
			mIsToday = true;
			mHasDate = true;
		} else if ("21003".equals(mFuncId)) {
			mPackageId = 3207;
			mIsToday = false;
			// 不带日期
			mHasDate = false;
			// Cancellable lists add withdraw_flag=1 to every list request and turn row taps into
			// cancel prompts.
			mCanCancel = true;
		} else if ("21017".equals(mFuncId)) {
			mPackageId = 3609;
			mIsToday = false;
			mHasDate = false;
			mCanCancel = true;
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
		} else if ("21073".equals(mFuncId)) {
			// 担保品流水查询
			mPackageId = 3611;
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
		} else if ("21063".equals(mFuncId)) {
			// 分红业务查询
			mPackageId = 3857;
			mIsToday = false;
			mHasDate = true;
		} else if ("21063".equals(mFuncId)) {
			mPackageId = 3853;
			mIsToday = false;
			mHasDate = false;
		} else if ("21069".equals(mFuncId)) {
			// 融资融券负债
			if (mMarginType == MARGINTYPE_RQ_DONE || mMarginType == MARGINTYPE_RQ_UNDONE) {
				// Both RQ types use one package and both RZ types use the other. A mMarginType
				// outside the four constants leaves mPackageId unchanged.
				mPackageId = 3617;
			} else if (mMarginType == MARGINTYPE_RZ_DONE || mMarginType == MARGINTYPE_RZ_UNDONE) {
				mPackageId = 3615;
			}
			// Done contracts show the date bar and send cont_status "1". Undone contracts hide it
			// and send "0".
			if (mMarginType == MARGINTYPE_RQ_DONE || mMarginType == MARGINTYPE_RZ_DONE) {
				mHasDate = true;
				mContractStatus = "1";
			} else if (mMarginType == MARGINTYPE_RQ_UNDONE || mMarginType == MARGINTYPE_RZ_UNDONE) {
				mHasDate = false;
				mContractStatus = "0";
			}
			mIsToday = false;
			mCanCancel = false;
		} else if ("21068".equals(mFuncId)) {
			mPackageId = 3609;
			mIsToday = false;
			mHasDate = true;
		} else if ("21067".equals(mFuncId)) {
			mPackageId = 3607;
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
		} else if ("21062".equals(mFuncId)) {
			mPackageId = 3859;
			mIsToday = false;
			mHasDate = true;
		} else if ("21063".equals(mFuncId)) {
			mPackageId = 3857;
			mIsToday = false;
			mHasDate = true;
		} else if ("21060".equals(mFuncId)) {
			mPackageId = 3855;
			mIsToday = false;
			mHasDate = false;
			mCanCancel = true;
		} else if ("21066".equals(mFuncId)) {
			mPackageId = 3629;
			mIsToday = false;
			mHasDate = false;
			mCanCancel = true;
		} else if ("21018".equals(mFuncId)) {
			mPackageId = 3603;
			mIsToday = false;
			mHasDate = false;
		} else if ("21019".equals(mFuncId)) {
			mPackageId = 3601;
			mIsToday = false;
			mHasDate = false;
		} else if ("21104".equals(mFuncId)) {
			mPackageId = 3613;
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
		}

		// The bar is visible only when mHasDate is true and mIsToday is false. Today-only queries
		// send empty dates instead of the bar's values.
		if (mHasDate == true) {
			mDateBar.setVisibility(mIsToday ? View.GONE : View.VISIBLE);
		} else {
			mDateBar.setVisibility(View.GONE);
		}

		// Applies the row layout from setItemLayoutId or from the receiveData extra, whichever set
		// mItemLayoutId last.
		mRecordsWrapper.updateViewItem(mItemLayoutId);
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Every resume reloads the first page, replacing the rows already shown.
		requestData();
	}

	/**
	 * 设置Item条目的布局Id
	 * @param layoutId
	 */
	public void setItemLayoutId(int layoutId) {
		// Only read by initData, so it must be set before that runs.
		mItemLayoutId = layoutId;
	}

	/**
	 * 设置FuncId
	 * @param funcId
	 */
	public void setFuncId(String funcId) {
		// Drives initData, the request parameters, the cancel dispatch and the bar title.
		mFuncId = funcId;
	}

	/**
	 * 设置保证金交易类型
	 */
	public void setMarginType(int marginType) {
		mMarginType = marginType;
	}

	/**
	 * 设置标题栏Id
	 * @param titleBarId
	 */
	public void setTitleBarId(int titleBarId) {
		mTitleBarId = titleBarId;
	}

	/**
	 * Loads from position 0, showing loading or empty state through mEmptyHelper.
	 */
	@Override
	public void requestData() {
		requestRecordsList(0, mEmptyHelper);
	}

	/**
	 * startPos selects which page to fetch. helper is the network status view passed to
	 * PackageProxyImpl, either the empty-state flipper or the load-more footer.
	 */
	private void requestRecordsList(final int startPos, final AbstractNetworkHelper helper) {
		// 信用相关功能使用业务类型9
		byte biztype = 1;
		// Credit-related func ids use business type 9. Every other id uses 1.
		if ("21068".equals(mFuncId) || "21067".equals(mFuncId) || "21069".equals(mFuncId) || "21017".equals(mFuncId) || "21018".equals(mFuncId) || "21019".equals(mFuncId) || "21066".equals(mFuncId) || "21073".equals(mFuncId) || "21104".equals(mFuncId) || "21110".equals(mFuncId) || "21111".equals(mFuncId) || "21020".equals(mFuncId) || "21022".equals(mFuncId)) {
			biztype = 9;
		}
		TradeManager tradeManager = TradeManager.getInstance(getContext()); 
		// Sends with mPackageId as set by initData, so initData must have run before the first
		// request.
		tradeManager.sendData(biztype, mPackageId, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper helper) {
				// onReceive branches on getStartPosition(): 0 replaces the list and anything else
				// appends.
				helper.setStartPosition(startPos);
				if (mHasDate) {
					if (mIsToday) {
						// 当天查，不带日期
						helper.set("start_date", "");
						helper.set("end_date", "");
					} else {
						// Dates come from the visible TextViews and are converted by
						// formatDateNoDash before sending.
						String sd = mTvStartDate.getText().toString();
						String ed = mTvEndDate.getText().toString();
						helper.set("start_date", formatDateNoDash(sd));
						helper.set("end_date", formatDateNoDash(ed));
					}
				}
				if (mCanCancel) {
					// Sent for every cancellable list, alongside any date parameters.
					helper.set("withdraw_flag", "1");
				}
				// 根据不同的接口设置特殊参数
				if ("21063".equals(mFuncId)) {
					// 分红业务查询
					helper.set("sec_account", "");
					helper.set("sec_code", "");
					helper.set("expire_flag", "");
				} else if ("21069".equals(mFuncId)) {
					// 融资融券负债
					helper.set("market_code", "");
					helper.set("sec_code", "");
					helper.set("entrust_type", "");
					helper.set("cont_status", mContractStatus); //合同状态(0 未还、1已还)
				} else if ("21018".equals(mFuncId)) {
					helper.set("fund_account", "");
				} else if ("21019".equals(mFuncId)) {
					helper.set("fund_account", "");
				} else if ("21017".equals(mFuncId)) {
					helper.set("market_code", "");
					helper.set("sec_code", "");
					helper.set("entrust_no", "");
					// 21017 has mHasDate false, so these empty dates are the only date keys it
					// sends.
					helper.set("start_date", "");
					helper.set("end_date", "");
				} else if ("21066".equals(mFuncId)) {
					helper.set("market_code", "");
					helper.set("sec_code", "");
					helper.set("start_date", "");
					helper.set("end_date", "");
				} else if ("21073".equals(mFuncId)) {
					// 担保品流水查询
					helper.set("fund_account", "");
				} else if ("21110".equals(mFuncId) || "21111".equals(mFuncId)) {
					helper.set("sec_code", "");
					helper.set("market_code", "");
					helper.set("entrust_type", "");
					// 21110 and 21111 send an empty cont_status. 21069 sends the value chosen from
					// mMarginType instead.
					helper.set("cont_status", "");
				}
			}

			@Override
			public void onRequestFail(String errorMsg) {
				super.onRequestFail(errorMsg);
				showTip(errorMsg);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				// Two checks run in order, the transport response code and then the business
				// result code. The first nonzero one shows its message and leaves the list
				// untouched.
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						// The key/value pairs are captured once, from the first successful
						// response. Later pages and refreshes do not replace them.
						if (mLstPairs.size() == 0) {
							mLstPairs.addAll(helper.getKVPairs());
						}
						// Start position 0 means a fresh load or refresh. Any other value means a
						// load-more page.
						if (helper.getStartPosition() == 0) {
							// 刷新首页数据
							mRecordsWrapper.updateData(helper.getData());
						} else {
							// 加载更多
							mRecordsWrapper.appendData(helper.getData());
						}
						mRecordsWrapper.notifyDataSetChanged();
						// The footer shows only when the server reports more data. The hint
						// compares the server's total count with the rows now held.
						mMoreHelper.showMore(helper.hasMoreData());
						mMoreHelper.setLoadMoreHint(helper.getTotalCount(), mRecordsWrapper.getDataCount());
					}
				}
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
				// Child 1 is shown while a request runs. Child 0, the clickable refresh button,
				// comes back in onRequestFinish.
				if (mRefreshView != null) {
					mRefreshView.setDisplayedChild(1);
				}
			}

			@Override
			public void onRequestFinish() {
				super.onRequestFinish();
				if (mRefreshView != null) {
					mRefreshView.setDisplayedChild(0);
				}
			}

		});
	}

	/**
	 * 股票撤单
	 * @param map
	 */
	private void requestCancelStock(final Map<String, Object> map) {
		// No business type is passed here, unlike the margin and DBP cancels. Progress is shown
		// with a dialog, since PackageProxyImpl gets no status helper.
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3013, new PackageProxyImpl(null) {
			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						// 这里需要重新刷新下主界面
						showAlert(resultMsg, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								requestData();
							}
						});
					}
				}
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
			public void onRequestFail(String errorMsg) {
				showTip(errorMsg);
			}

			@Override
			public void onSend(TradeDataHelper helper) {
				// String.valueOf turns a missing key into the text "null", which is then sent as
				// the field value.
				helper.set("market_code", String.valueOf(map.get("market_code")));
				helper.set("sec_account", String.valueOf(map.get("sec_account")));
				helper.set("entrust_no", String.valueOf(map.get("entrust_no")));
				helper.set("entrust_date", String.valueOf(map.get("entrust_date")));
				helper.set("withdraw_cate", String.valueOf(map.get("withdraw_cate")));
			}
		});
	}

	/**
	 * 基金撤单
	 * @param map
	 */
	private void requestCancelFund(final Map<String, Object> map) {
		// Fund cancel has the same flow as stock cancel, but keys the request by TA and fund code
		// instead of market and account.
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3307, new PackageProxyImpl(null) {
			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						// 这里需要重新刷新下主界面
						showAlert(resultMsg, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								requestData();
							}
						});
					}
				}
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
			public void onRequestFail(String errorMsg) {
				showTip(errorMsg);
			}

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("ta_code", String.valueOf(map.get("ta_code")));
				helper.set("ta_account", String.valueOf(map.get("ta_account")));
				helper.set("entrust_no", String.valueOf(map.get("entrust_no")));
				helper.set("entrust_date", String.valueOf(map.get("entrust_date")));
				helper.set("fund_code", String.valueOf(map.get("fund_code")));
			}
		});
	}

	/**
	 * Margin cancel sends business type 9 with the same row fields as stock cancel, then reloads
	 * the list on success.
	 */
	private void requestCancelMargin(final Map<String, Object> map) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((byte) 9, (short) 3509, new PackageProxyImpl(null) {
			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						// 这里需要重新刷新下主界面
						showAlert(resultMsg, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								requestData();
							}
						});
					}
				}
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
			public void onRequestFail(String errorMsg) {
				showTip(errorMsg);
			}

			@Override
			public void onSend(TradeDataHelper helper) {

				helper.set("market_code", String.valueOf(map.get("market_code")));
				helper.set("sec_account", String.valueOf(map.get("sec_account")));
				helper.set("entrust_no", String.valueOf(map.get("entrust_no")));
				helper.set("entrust_date", String.valueOf(map.get("entrust_date")));
				helper.set("withdraw_cate", String.valueOf(map.get("withdraw_cate")));
			}
		});
	}


	/**
	 * Same request fields and flow as the margin cancel, but with a different package id under
	 * business type 9.
	 */
	private void requestCancelDBP(final Map<String, Object> map) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((byte) 9, (short) 3511, new PackageProxyImpl(null) {
			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						// 这里需要重新刷新下主界面
						showAlert(resultMsg, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								requestData();
							}
						});
					}
				}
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
			public void onRequestFail(String errorMsg) {
				showTip(errorMsg);
			}

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("market_code", String.valueOf(map.get("market_code")));
				helper.set("sec_account", String.valueOf(map.get("sec_account")));
				helper.set("entrust_no", String.valueOf(map.get("entrust_no")));
				helper.set("entrust_date", String.valueOf(map.get("entrust_date")));
				helper.set("withdraw_cate", String.valueOf(map.get("withdraw_cate")));
			}
		});
	}


	@Override
	protected void receiveData(Bundle extra) {
		super.receiveData(extra);
		// Without the key, mItemLayoutId keeps whatever setItemLayoutId stored.
		if (extra != null && extra.containsKey(EXTRA_KEY_ITEM_LAYOUTID)) {
			mItemLayoutId = extra.getInt(EXTRA_KEY_ITEM_LAYOUTID);
		}
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Item 0 is the back image added in onCreatePageBarMenu. The title and refresh items do
		// nothing when selected here.
		if (itemId == 0) {
			finish();
		}
	}

	@Override
	public boolean onCreatePageBarMenu(int barId, BarMenu menu) {
		// The bar has three items: id 0 is back on the left, id 1 is the func name in the centre,
		// and id 2 is the refresh switcher on the right.
		BarMenuImgItem imgItem = new BarMenuImgItem(0, R.drawable.btn_back);
		imgItem.setItemPosition(("left"));
		menu.addItem(imgItem);

		// The title comes from mFuncId, so setFuncId must be called before the bar is created.
		Function func = FunctionFactory.getInstance().createFunction(mFuncId);
		BarMenuTextItem textItem = new BarMenuTextItem(1, func.getFuncName());
		textItem.setItemPosition("center");
		menu.addItem(textItem);

		View v = View.inflate(getContext(), R.layout.trade_refreshitem, null);
		BarMenuCustomItem customItem = new BarMenuCustomItem(2, v);
		customItem.setItemPosition("right");
		// Stores the switcher so the list callbacks can swap between the refresh button and the
		// loading view.
		mRefreshView = (ViewSwitcher) customItem.getCustomView();
		View refresh_view = mRefreshView.getChildAt(0);
		refresh_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A manual refresh reloads from position 0, the same as a resume or a query.
				requestData();
			}
		});
		menu.addItem(customItem);
		return true;
	}
}
