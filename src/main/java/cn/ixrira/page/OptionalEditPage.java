/*
 * Lets the user edit an ordered list of goods codes: reorder by drag-and-drop or a move-to-top
 * button, delete rows, and upload or download the list once an account exists. On each resume,
 * onUpdateOptionals copies the codes from the active source into mLstData, the list the adapter
 * renders. That source is the watchlist in DataModule, or, when the last optional type is 1, the
 * position info for its account. requestData then asks for quotes on the visible rows if any
 * visible code lacks a name, and onDataResponse parses the reply into the shared Goods objects and
 * redraws. Every edit rewrites mOptionalInfo from mLstData, so the source keeps the on-screen
 * order.
 */
package cn.ixrira.page;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.BaseOptionalInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.Goods;
import cn.ixrira.data.GoodsManager;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.PositionManager;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.optional.OptionalOperatePackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.data.pkg.quote.QuoteListPackage;
import cn.ixrira.data.zip.StructResponse;
import cn.ixrira.page.helper.SectionRefreshHelper;
import cn.ixrira.page.trade.TradeLoginPage;
import cn.ixrira.page.trade.TradeRegistPage;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.guide.GuideShowingSequence;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.widget.DragdropListView;

import java.util.ArrayList;
import java.util.List;

public class OptionalEditPage extends PageImpl {
	private DragdropListView mListView = null;
	/**
	 * Working copy of the codes in display order. The adapter reads it directly, so every change
	 * must be followed by notifyDataSetChanged.
	 */
	private List<String> mLstData = new ArrayList<String>();
	private OptionalAapter mAdapter = null;
	/**
	 * Source that edits are written back to: either the DataModule watchlist or a position list.
	 * onUpdateOptionals reassigns it each time.
	 */
	private BaseOptionalInfo mOptionalInfo = null;
	private boolean mHasSorted = false;
	private TextView mTvAdd = null;
	private Button mBtnUpload = null;
	private Button mBtnDownload = null;
	/**
	 * Upload limit; a list of exactly 100 goods is still allowed, 101 shows the alert instead.
	 */
	private final int COUNT_MAX_UPLOAD = 100;
	private SectionRefreshHelper mRefreshHelper = null;
	private ViewSwitcher mVsEmptyArea = null;
	/**
	 * Row views captured by getView for the first-use guide: the delete icon of row 0 and the drag
	 * handle of row 1.
	 */
	private ImageView mIvDel = null;
	private ImageView mIvDrag = null;
	private LinearLayout mLlBtnArea = null;

	@Override
	protected void initPage() {
		mLlBtnArea = (LinearLayout) findViewById(R.id.optionaledit_ll_btnarea);
		mTvAdd = (TextView) findViewById(R.id.pageoptional_tv_empty);
		mTvAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoSearch(R.id.ixrira_frame);
			}
		});
		mListView = (DragdropListView) findViewById(R.id.optionaledit_listview);
		mListView
				.setOnDragListener(new DragdropListView.OnDragListener() {

					@Override
					public void onDrag(int fromIndex, int toIndex) {
					}
				});
		// A drop removes the code first and then inserts it at toIndex in the shortened list, e.g.
		// [A,B,C] dropping 0 onto 2 gives [B,C] then [B,C,A].
		mListView.setOnDropListener(new DragdropListView.OnDropListener() {

			@Override
			public void onDrop(int fromIndex, int toIndex) {
				String text = mLstData.remove(fromIndex);
				mLstData.add(toIndex, text);
				mAdapter.notifyDataSetChanged();
				// Clearing and re-adding the whole list keeps mOptionalInfo in the same order as
				// mLstData.
				mOptionalInfo.clearOptionals();
				mOptionalInfo.addAll(mLstData);
				mHasSorted = true;
			}
		});
		mBtnUpload = (Button) findViewById(R.id.btn_upload);
		mBtnUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OptionalInfo info = DataModule.getInstance().getOptionalInfo();
				int goodsCount = info.getGoodsCount();
				// The count comes from the DataModule watchlist, not from mOptionalInfo, which may
				// be a position list.
				if (goodsCount > COUNT_MAX_UPLOAD) {
					showAlert("您的自选股共有" + goodsCount + "只,已超出最大"
							+ COUNT_MAX_UPLOAD + "只的限制，无法进行上传操作!");

				} else {
					UserInfo userInfo = UserInfo.getInstance();
					// With no account, the user is sent to register if not registered, otherwise
					// to log in. The key_funcid value passed along is the only argument that
					// differs between upload (10013) and download (10014).
					if (info.hasAccount()) {
						String account = info.getAccount();
						requestUploadOptionals(account);
					} else {
						
						if (!userInfo.isRegisted()) {// 没有注册
							PageIntent intent = new PageIntent(
									OptionalEditPage.this,
									TradeRegistPage.class);
							intent.setFlags(3);
							Bundle p = new Bundle();
							p.putString("key_funcid", "10013");
							intent.setArguments(p);
							intent.setSupportAnimation(false);
							startPage(R.id.ixrira_frame,intent);
						}else{//没有登录
							PageIntent intent = new PageIntent(
									OptionalEditPage.this,
									TradeLoginPage.class);
							Bundle p = new Bundle();
							p.putString("key_funcid", "10013");
							intent.setArguments(p);
							intent.setFlags(3);
							intent.setSupportAnimation(false);
							// Login is started for a result with request code 1000, while
							// registration is started as a plain page.
							startPageForResult(R.id.ixrira_frame,intent,1000);
						}
						
					}

				}

			}

		});
		mBtnDownload = (Button) findViewById(R.id.btn_download);
		mBtnDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				OptionalInfo info = DataModule.getInstance().getOptionalInfo();
				UserInfo userInfo = UserInfo.getInstance();
				if (info.hasAccount()) {
					String account = info.getAccount();
					// The downloaded flag is reset before the download request is sent.
					info.setHasDownload(false);
					requestDownloadOptionals(account);
				} else {

					if (!userInfo.isRegisted()) {// 没有注册
						PageIntent intent = new PageIntent(
								OptionalEditPage.this,
								TradeRegistPage.class);
						intent.setFlags(3);
						Bundle p = new Bundle();
						p.putString("key_funcid", "10014");
						intent.setArguments(p);
						intent.setSupportAnimation(false);
						startPage(R.id.ixrira_frame,intent);
					}else{//没有登录
						PageIntent intent = new PageIntent(
								OptionalEditPage.this,
								TradeLoginPage.class);
						Bundle p = new Bundle();
						p.putString("key_funcid", "10014");
						intent.setArguments(p);
						intent.setFlags(3);
						intent.setSupportAnimation(false);
						startPageForResult(R.id.ixrira_frame,intent,1000);
					}
				}

			}

		});
		mRefreshHelper = new SectionRefreshHelper(mListView);
		// When the helper starts a section, pending requests are cancelled; when it reports the
		// section done, the visible range is requested again.
		mRefreshHelper
				.setOnSectionRefreshListener(new SectionRefreshHelper.OnSectionRefreshListener() {

					@Override
					public void onSectionStart() {
						cancelRequests();
					}

					@Override
					public void onSectionDone(int start, int last) {
						requestData();
					}
				});

		mVsEmptyArea = (ViewSwitcher) findViewById(R.id.pageoptional_vs);
	}

	@Override
	protected void initData() {
		OptionalInfo info = DataModule.getInstance().getOptionalInfo();
		// Type 1 is holdings mode: both sync buttons are hidden and the ViewSwitcher shows child 1
		// instead of child 0.
		if (info.getLastOptionalType() == 1) {
			//当前处于持仓股，上传/下载功能不可用

			mBtnUpload.setVisibility(View.GONE);
			mBtnDownload.setVisibility(View.GONE);
			
			mVsEmptyArea.setDisplayedChild(1);
		} else {
			//当前处于自选股，上传/下载功能可用
			
			mBtnUpload.setVisibility(View.VISIBLE);
			mBtnDownload.setVisibility(View.VISIBLE);
			
			mVsEmptyArea.setDisplayedChild(0);
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Reloading on every resume picks up changes made on pages opened from here, such as
		// search or login.
		onUpdateOptionals();
		
	}
	
	@Override
	public void requestData() {
		if (mAdapter.getCount() > 0) {
			// One row above the first visible one is included. If position 0 is first visible this
			// gives -1, which requestOptionalQuote clamps to 0.
			int first = mListView.getFirstVisiblePosition() - 1;// 含边界处理
			int last = mListView.getLastVisiblePosition();
			requestOptionalQuote(first, last);
		}
	}
	
	@Override
	public void onUpdateOptionals(){
		
		OptionalInfo info = DataModule.getInstance().getOptionalInfo();
		
		//1.更新数据源
		if(info.getLastOptionalType() == 1){
			String account = info.getAccount();
			mOptionalInfo = PositionManager.getInstance().getPositionInfo(account);
		}else{
			mOptionalInfo = info;
		}
		mLstData.clear();
		mLstData.addAll(mOptionalInfo.getGoodsCodeList());
		
		//2.更新界面
		if(mAdapter == null){
			mAdapter = new OptionalAapter();
			mListView.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
		
		//3.更新数据
		requestData();
	}

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		BarMenuTextItem tvTitle = (BarMenuTextItem) menu
				.getItemById(1);
		if (tvTitle != null) {
			OptionalInfo info = DataModule.getInstance().getOptionalInfo();
			if (info.getLastOptionalType() == 1) {
				tvTitle.getItemView().setText("持仓股编辑");
			} else {
				tvTitle.getItemView().setText("自选股编辑");
			}
		}
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuItem) {

		int id = menuItem.getItemId();

		OptionalInfo info = DataModule.getInstance().getOptionalInfo();
		info.getAccount();
		// Both the back item (0) and the done item (2) simply close the page.
		if (id == 0) {// 返回
			finish();
		} else if (id == 2) {// 完成
			finish();
		}
	}

	@Override
	protected void onDataFinish(DataPackageImpl pkg) {
		// The progress indicator is dismissed for every finished package. The page closes only
		// after an update or select operation reply.
		dismissProgress();
		if (pkg instanceof OptionalOperatePackage) {
			OptionalOperatePackage operatePkg = (OptionalOperatePackage) pkg;
			String type = operatePkg.getOperateType();
			if (type
					.equals(OptionalOperatePackage.OPERATE_UPDATE)) {
				finish();
			} else if (type
					.equals(OptionalOperatePackage.OPERATE_SELECT)) {
				finish();// 真正完成了自选股编辑，finish
			}
		}
	}
	
	
	/**
	 * Lists of 50 or fewer codes are always requested whole. Longer lists request only from..to.
	 * If that range is empty, e.g. from=0 and to=-1 before layout, it falls back to the first 50
	 * codes (0..49). The loop stops at the end of mLstData, so slots past the last code stay
	 * unfilled.
	 */
	protected void requestOptionalQuote(int from, int to) {
		if (from < 0)
			from = 0;
		String codes[];
		int codeCount = 0;
		int dataCount = mLstData.size();
		if(dataCount>50){
			codeCount = to-from+1;
			if(codeCount<=0){
				from = 0;
				to = from + 49;
				codeCount = to - from + 1;
			}
			codes = new String[codeCount];
			int index = 0;
			for(int i=from;i<=to;i++){
				if(i<=dataCount-1){
					codes[index++] = mLstData.get(i);
				}else{
					break;
				}
			}
		}else{
			codeCount = dataCount;
			codes = new String[codeCount];
			for(int i=0;i<codeCount;i++){
				codes[i] = mLstData.get(i);
			}
		}
		
		// 遍历股票代码列表，找出没有股票名称的，重新请求列表
		boolean needSend = false;
		for (int i = 0; i < codes.length; i++) {
			String goodsCode = codes[i];
			Goods item = GoodsManager.getInstance().getGoods(goodsCode);
			// The request is sent only if at least one code maps to a Goods object without a name.
			// Codes unknown to GoodsManager do not trigger it.
			if (item != null && !item.hasGoodsName()) {
				needSend = true;
				break;
			}
		}

		// 发车去
		if (needSend) {
			QuoteListPackage pkgQuoteList = new QuoteListPackage(
					new QuoteFrameHead((short) 0));
			pkgQuoteList.setListType(107);
			pkgQuoteList.setGoodsCodes(codes);
			// 0x81FF sets bits 0 to 8 and bit 15, matching the optional blocks parsed in
			// onDataResponse. Bit 13 is not requested, so that block is read only if the reply's
			// own flag has it.
			pkgQuoteList.setBitFlag(0x81FF);// 设置用户关注的信息
			requestQuote(pkgQuoteList, null);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 取消操作指引
			GuideShowingFactory factory = GuideShowingFactory
					.getInstance(getContext());
			// Back first dismisses a showing guide and consumes the key; only when no guide is
			// shown does normal back handling run.
			if (factory.isShowing()) {
				factory.cancelAll();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		super.onDataResponse(pkg);
		if (pkg instanceof QuoteListPackage) {
			QuoteListPackage dataPkg = (QuoteListPackage) pkg;
			// Each record has a fixed part: code, name, two bytes, six ints, plus two extra bytes
			// for list type 105. Then come optional blocks whose presence is set by the bitFlag
			// read from the reply header. Blocks must be read in bit order, because a skipped or
			// misordered read shifts every later field.
			byte[] stockListData = dataPkg.getResponseData(0xB8B);
			if (stockListData != null) {
				try {
					StructResponse Resp = new StructResponse(stockListData);
					// 数据内容
					int listType = Resp.readShort();// 两字节，列表类型
					int bitFlat = Resp.readShort();// 两字节，BitFlag
					Resp.readShort();// 两字节，返回表格偏移
					int count = Resp.readShort();
					// 数组内容

					for (int i = 0; i < count; i++) {

						String goodsCode = Resp.readString();
						Goods g = getGoodsManager().getGoods(goodsCode);
						// 名字的处理
						String goodsName = Resp.readString();
						g.setGoodsName(goodsName);

						// 以下是必须要有的数据
						g.mPriceDecimLen = Resp.readByte();
						g.mGoodsType = Resp.readByte();

						g.mLastPrice = Resp.readInt();
						g.mOpen = Resp.readInt();
						g.mCurrPrice = Resp.readInt();

						g.mHigh = Resp.readInt();
						g.mLow = Resp.readInt();
						g.mAmount = Resp.readInt();
						if (listType == 105) {
							// 该列表类型多出两字节，跳过
							Resp.readShort();
						}

						if (((bitFlat >>> 0) & 0x01) != 0) {// 总量
							g.mVolUnit = Resp.readShort();
							g.mVolume = Resp.readInt();
						}
						if (((bitFlat >>> 1) & 0x01) != 0) {// 内盘
							g.mNP = Resp.readInt();
						}
						if (((bitFlat >>> 2) & 0x01) != 0) {// 仓差
							g.mCurrVolume = Resp.readInt();
						}
						if (((bitFlat >>> 3) & 0x01) != 0) {// 量比
							g.mLB = Resp.readShort();
						}
						if (((bitFlat >>> 4) & 0x01) != 0) {// 换手率
							g.mHSL = Resp.readShort();
						}
						if (((bitFlat >>> 5) & 0x01) != 0) {// 涨速
							g.mZhangSu = Resp.readShortWithSign();
						}
						if (((bitFlat >>> 6) & 0x01) != 0) {// 委比
							g.mWB = Resp.readShortWithSign();
						}
						if (((bitFlat >>> 7) & 0x01) != 0) {// 矿值类型
							g.mMineNum = Resp.readByte();
						}
						if (((bitFlat >>> 8) & 0x01) != 0) {// 市盈率，市净率
							g.mSYL = Resp.readIntWithSign();
							g.mSJL = Resp.readIntWithSign();
						}
						if (((bitFlat >>> 13) & 0x01) != 0) {// 昨持仓，昨收价，持仓量，结算价（期货）
							g.mLastCC = Resp.readInt();
							g.mLastClosePrice = Resp.readInt();
							g.mCC = Resp.readInt();
							g.mClosePrice = Resp.readInt();
						}
						if (((bitFlat >>> 15) & 0x01) != 0) {// 保证金模式
							g.mMarginFlag = Resp.readByte();
						}
						// Computed for every record, even when bit 13 is off, in which case it
						// uses the values already held on the Goods object.
						g.mZC = g.mCC - g.mLastCC;
					}
					// Any exception during parsing skips this refresh, though records already
					// parsed keep their updated fields.
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	@Override
	protected void onLayoutReady() {
		showLearn();
	}
	private void showLearn(){
		// The guide is shown only with at least two codes, so rows 0 and 1, which supply mIvDel
		// and mIvDrag, can exist.
		if(mLstData.size() >= 2){//大于等于两只的情况下才展示新手指南
			
			boolean has = getDBHelper().getBoolean("LEARN_EDITOPTIONAL", false);
			if (has) {
				return;
			}
			// The flag is stored before the guide starts, so it is shown at most once even if it
			// is cancelled.
			getDBHelper().setBoolean("LEARN_EDITOPTIONAL", true);
			
			GuideShowingSequence sequence = GuideShowingFactory.getInstance(
					getContext()).createSequence();
			// 顺序1
			sequence.addSequenceItem(mIvDel, R.layout.layout_learn_deloptional,
					1, 0);
			// 顺序2
			sequence.addSequenceItem(mIvDrag,
					R.layout.layout_learn_dragoptional,
					1, 0);
			
			OptionalInfo info = DataModule.getInstance().getOptionalInfo();
			// The sync step is added only outside holdings mode, where the upload and download
			// buttons are visible.
			if(info.getLastOptionalType() != 1){//显示持仓股编辑不显示同步按钮
				// 顺序3
				sequence.addSequenceItem(mLlBtnArea,
						R.layout.layout_learn_syncoptional,
						2,
						1);
			}
			sequence.start();
		}
		
	}

	class OptionalAapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mLstData.size();
		}

		@Override
		public Object getItem(int position) {
			return mLstData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh row is inflated on every call instead of reusing convertView, so each row's
			// listeners capture the current position.
			final View view = View.inflate(getContext(),
					R.layout.layout_optionaledit_listitem, null);
			view.setBackgroundResource(SecurityHome.mItemSelector);
			String goodsCode = (String) getItem(position);
			Goods item = GoodsManager.getInstance().getGoods(goodsCode);
			if (item != null) {
				TextView name = (TextView) view
						.findViewById(R.id.item_tv_stockname);
				name.setText(item.getGoodsName());
				name.setTextColor(mTextColor);
				TextView code = (TextView) view
						.findViewById(R.id.item_tv_stockcode);
				code.setText(item.getGoodsCode());
			}

			ImageView ivTop = (ImageView) view
					.findViewById(R.id.dragdroplistview_iv_top);
			if (position == 0) {
				ivTop.setVisibility(View.INVISIBLE);
			} else {
				ivTop.setVisibility(View.VISIBLE);
			}
			ivTop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Moves the code to index 0 and rewrites the source in the new order. Row 0
					// hides this button, and the position check also guards it.
					if (position > 0) {
						String goodsCode = mLstData.remove(position);
						mLstData.add(0, goodsCode);
						mOptionalInfo.clearOptionals();
						mOptionalInfo.addAll(mLstData);
						mHasSorted = true;
						notifyDataSetChanged();
					}
				}
			});

			ImageView ivDel = (ImageView) view.findViewById(R.id.item_iv_del);
			ivDel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (item != null) {

						// For the watchlist, the row is removed only if deleteOptional reports
						// success. For a position list, delGoods on the source decides. In both
						// branches mLstData changes only on a true result.
						if (mOptionalInfo instanceof OptionalInfo) {
							// 自选股状态，删除成功后才更新本地数据
							boolean isOK = deleteOptional(item.getGoodsCode());
							if (isOK) {
								mLstData.remove(position);
								notifyDataSetChanged();

							}
						} else {
							boolean ret = mOptionalInfo.delGoods(item
									.getGoodsCode());
							if (ret) {
								mLstData.remove(position);
								notifyDataSetChanged();
								
							}

						}
					}
				}
			});
			// These assignments happen only when rows 0 and 1 are built, which showLearn relies
			// on.
			if(position == 0){
				mIvDel = ivDel;
			}
			if(position == 1){
				mIvDrag = (ImageView) view.findViewById(R.id.dragdroplistview_view);
			}

			return view;
		}

	}

}
