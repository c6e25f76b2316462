/*
 * A settings page that lists six data-clearing actions in a ListView. initPage wires the row click
 * handler and wraps the list's adapter in a Wrapper, and initData then fills that wrapper with one
 * map per action, keyed "func_id" and "func_name". A tap reads the row's func_id and opens a
 * confirm dialog. Only the dialog's confirm callback does the clearing and then shows a tip. The
 * "all" action runs the optional, trade-account, goods, news-database and webview steps in
 * sequence.
 */
package cn.ixrira.page.settings;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.db.GalDBHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClearDataPage extends PageImpl {

	private ListView mLvFuncs = null;
	private Wrapper mFuncsWrapper = null;

	/**
	 * These ids are stored in the row maps and matched in the click handler. The list order comes
	 * from initData, not from these values, so FUNC_CLEAR_ALL (2) is shown last.
	 */
	private final int FUNC_CLEAR_OPTIONAL = 0;
	private final int FUNC_CLEAR_TRADEINFO = 1;
	private final int FUNC_CLEAR_ALL = 2;
	private final int FUNC_CLEAR_CACHE_QUOTE = 3;
	private final int FUNC_CLEAR_CACHE_INFO = 4;
	private final int FUNC_CLEAR_CACHE_WEBVIEW = 5;

	@Override
	protected void initPage() {
		mLvFuncs = (ListView) findViewById(R.id.cleardata_listview);
		mLvFuncs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The cast unboxes an Integer, so every row must carry an Integer under "func_id".
				// An id matching no branch below does nothing.
				int funcId = (Integer)mFuncsWrapper.getItem(position).get("func_id");
				if(funcId == FUNC_CLEAR_OPTIONAL) {
					showConfirm("提示", getContext().getString(R.string.txt_clear_optional), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							clearOptionals();
							showTip("已清除行自选股信息!");
						}});
				}
				else if(funcId == FUNC_CLEAR_TRADEINFO) {
					showConfirm("提示", getContext().getString(R.string.txt_clear_tradeinfo), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							clearUserInfo();
							showTip("已清除交易账户信息!");
						}});
				}
				else if(funcId == FUNC_CLEAR_ALL) {
					showConfirm("提示", getContext().getString(R.string.txt_clear_all), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							clearAll();
							showTip("已清除全部数据!");
						}});
				}
				else if(funcId == FUNC_CLEAR_CACHE_QUOTE) {
					showConfirm("提示", getContext().getString(R.string.txt_clear_cache_quote), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// The in-memory goods are emptied first, so the write below saves an
							// empty collection over the "goods" file.
							getGoodsManager().clearAll();
							// overwrite the saved quote cache with the emptied goods list
							try {
								// MODE_PRIVATE truncates any existing "goods" file rather than
								// appending to it.
								FileOutputStream fos = getModule().openFileOutput("goods", Context.MODE_PRIVATE);
								ObjectOutputStream oos =new ObjectOutputStream(fos);  
								oos.writeObject(getGoodsManager().getAllGoods());
								oos.close();
								fos.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception ex) {
								ex.printStackTrace();
							} catch (OutOfMemoryError erro) {
								erro.printStackTrace();
							}
							showTip("已清除行情缓存!");
						}});
				}
				else if(funcId == FUNC_CLEAR_CACHE_INFO) {
					showConfirm("提示", getContext().getString(R.string.txt_clear_cache_info), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							GalDBHelper.getInstance(getContext()).clear();
							showTip("已清除资讯缓存!");
						}});
				}
				else if(funcId == FUNC_CLEAR_CACHE_WEBVIEW) {
					showConfirm("提示", getContext().getString(R.string.txt_clear_cache_webview), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							clearWebviewCache();
							showTip("已清除浏览器缓存!");
						}});
				}
			}});
		// Each row gets mItemSelector as its background. If the row has a view tagged "func_name",
		// that view gets mTextColor. The row is then bound by the base Wrapper.
		mFuncsWrapper = new Wrapper(mLvFuncs.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> item, int template, View container) {
				container.setBackgroundResource(mItemSelector);
				TextView tvFuncName = (TextView)container.findViewWithTag("func_name");
				if(tvFuncName != null)
					tvFuncName.setTextColor(mTextColor);
				return super.getView(position, item, template, container);
			}};
	}

	@Override
	protected void initData() {
		List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
		Map<String, Object> mpFunc = new HashMap<String, Object>();
		mpFunc.put("func_id", FUNC_CLEAR_OPTIONAL);
		mpFunc.put("func_name", "清除自选股信息");
		lstData.add(mpFunc);
		mpFunc = new HashMap<String, Object>();
		mpFunc.put("func_id", FUNC_CLEAR_TRADEINFO);
		mpFunc.put("func_name", "清除交易账户信息");
		lstData.add(mpFunc);
		mpFunc = new HashMap<String, Object>();
		mpFunc.put("func_id", FUNC_CLEAR_CACHE_QUOTE);
		mpFunc.put("func_name", "清除行情缓存");
		lstData.add(mpFunc);
		mpFunc = new HashMap<String, Object>();
		mpFunc.put("func_id", FUNC_CLEAR_CACHE_INFO);
		mpFunc.put("func_name", "清除资讯缓存");
		lstData.add(mpFunc);
		mpFunc = new HashMap<String, Object>();
		mpFunc.put("func_id", FUNC_CLEAR_CACHE_WEBVIEW);
		mpFunc.put("func_name", "清除浏览器缓存");
		lstData.add(mpFunc);
		mpFunc = new HashMap<String, Object>();
		mpFunc.put("func_id", FUNC_CLEAR_ALL);
		mpFunc.put("func_name", "全部清除");
		lstData.add(mpFunc);
		// This relies on initPage having already created mFuncsWrapper. Otherwise this call throws
		// NullPointerException.
		mFuncsWrapper.updateData(lstData);
		mFuncsWrapper.notifyDataSetChanged();
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Only the bar item with id 0 closes the page; any other item is ignored.
		if(itemId == 0) {
			finish();
		}
	}

	private void clearOptionals() {
		OptionalInfo info = DataModule.getInstance().getOptionalInfo();
		info.clearOptionals();
		// The account is read before info.clear() runs, so the upload of the now-empty list goes
		// to the account the info still holds.
		requestUploadOptionals(info.getAccount());
		info.clear();
	}

	private void clearUserInfo() {
		TradeManager tm = TradeManager.getInstance(getContext().getApplicationContext());
		// The trade connection is dropped before the user is logged out and cleared. save then
		// writes the cleared state so it persists.
		tm.disconnect();
		UserInfo userInfo = DataModule.getInstance().getUserInfo();
		userInfo.logout();
		userInfo.clear();
		userInfo.save(getContext());
	}
	
	private void clearWebviewCache() {
		// deleteDatabase returns false when a database is absent. Any exception is swallowed, so
		// the caller still shows its tip and clearAll still finishes.
		try {
			getContext().deleteDatabase("webview.db");
			getContext().deleteDatabase("webviewCache.db");
		} catch (Exception ignored) {
		}
	}

	/**
	 * This runs the same steps as the single actions, but the goods list is only emptied in memory
	 * and the "goods" file is not rewritten here.
	 */
	private void clearAll() {
		clearOptionals();
		clearUserInfo();
		getGoodsManager().clearAll();
		GalDBHelper.getInstance(getContext()).clear();
		clearWebviewCache();
	}
}
