/*
 * Lists saved info items from the local database, newest first, and opens each one in a viewer
 * chosen by its type. updateData reloads the list on every resume and after a delete, so initData
 * does nothing. A tap marks the item read under the key "INFO_" plus its ID and routes it by type.
 * A long press asks for confirmation, deletes the saved record by infoId and reloads. The
 * wrapper's getView reapplies row background and title colour on each bind.
 */
package cn.ixrira.page.info;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.model.CollectInfoModel;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;

import com.android.haitong.R;
import com.gallenia.libs.db.core.AbstractFinder;
import com.gallenia.libs.db.core.DBFinder;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectInfoPage extends PageImpl {

	private ListView mLvCollectInfo = null;
	private Wrapper mCollectInfoWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	
	@Override
	protected void initPage() {
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//重试请求
				requestData();
			}
			
		});
		
		mLvCollectInfo = (ListView)findViewById(R.id.collectinfo_listview);
		mLvCollectInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// Taps on header or footer rows are ignored. With one header and five items, only
				// positions 1 to 5 pass, and position 3 maps to data item 2.
				if (index < mLvCollectInfo.getHeaderViewsCount() || index >= (mCollectInfoWrapper.getDataCount() + mLvCollectInfo.getHeaderViewsCount()))
					return;
				
				Map<String, Object> item = mCollectInfoWrapper.getItem(index - mLvCollectInfo.getHeaderViewsCount());
				String infoId = String.valueOf(item.get("id"));
				//更新数据库
				getDBHelper().setBoolean("INFO_" + infoId, true);
				mCollectInfoWrapper.notifyDataSetChanged();
				
				// Types 1 and 3 open from a small map built from the saved fields, with keys Id,
				// Title, CreatedDate and TypeCode "0". Type 2 opens its stored URL in the in-app
				// browser. Any other type passes the whole item and its type to gotoInfoDetail.
				int type = (Integer)item.get("type");
				if (type == 1) {
					//资讯
					Map<String, Object> stubItem = new HashMap<String, Object>();
					stubItem.put("Id", infoId);
					stubItem.put("Title", item.get("title"));
					stubItem.put("CreatedDate", item.get("otime"));
					stubItem.put("TypeCode", "0");
					gotoInfoDetail2(R.id.ixrira_frame, stubItem);
				} else if (type == 2){
					//链接
					String linkUrl = (String)item.get("url");
					gotoWebBrowser(R.id.ixrira_frame, linkUrl, "资讯详情", false);
				} else if (type == 3) {
					//公告
					Map<String, Object> stubItem = new HashMap<String, Object>();
					stubItem.put("Id", infoId);
					stubItem.put("Title", item.get("title"));
					stubItem.put("CreatedDate", item.get("otime"));
					stubItem.put("TypeCode", "0");
					gotoNoticeDetail(R.id.ixrira_frame, stubItem);
				} else {
					gotoInfoDetail(R.id.ixrira_frame, item, type);
				}
				mCollectInfoWrapper.notifyDataSetChanged();
			}
			
		});
		mLvCollectInfo.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int index, long id) {
				if (index < mLvCollectInfo.getHeaderViewsCount() || index >= (mCollectInfoWrapper.getDataCount() + mLvCollectInfo.getHeaderViewsCount()))
					return true;
				
				// The same header and footer offset is subtracted here as in the click handler, so
				// the tapped row maps to its data item.
				Map<String, Object> item = mCollectInfoWrapper.getData().get(index - mLvCollectInfo.getHeaderViewsCount());
				final String infoId = (String) item.get("id");
				showConfirm("是否确定删除此条资讯?", new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						//删除收藏资讯
						DBFinder finder = DBFinder.create(getContext());
						// deleteWhere removes rows whose infoId column equals the pressed item's
						// ID. A non-negative result triggers a reload, which shows the empty state
						// when nothing remains.
						int row = finder.deleteWhere(CollectInfoModel.class, "infoId", infoId);
						if (row >= 0) {
							updateData();
						}
					}
					
				});
				// Returning true consumes the long press, so the regular item click handler does
				// not also run.
				return true;
			}
			
		});
		
		mCollectInfoWrapper = new Wrapper(mLvCollectInfo.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> data,
					int viewId, View view) {
				view.setBackgroundResource(mItemSelector);
				TextView tvTitle = (TextView)view.findViewWithTag("title");
				if (tvTitle != null)
					tvTitle.setTextColor(mTextColor);
				return super.getView(position, data, viewId, view);
			}
			
		};
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		updateData();
	}
	
	/**
	 * Rebuilds the list from CollectInfoModel rows sorted by _id descending, so the most recently
	 * stored item comes first.
	 */
	private void updateData() {
		DBFinder finder = DBFinder.create(getContext());
		List<AbstractFinder> lstInfos = finder.orderBy("_id", false)
				.find(CollectInfoModel.class);
		// With no rows, the empty helper gets a success state and the list is cleared rather than
		// left showing deleted items.
		if (lstInfos.size() == 0) {
			//显示空页面
			mEmptyHelper.requestSuccess();
			mCollectInfoWrapper.clearData();
		} else {
			//更新数据
			List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
			for (int i=0; i<lstInfos.size(); i++) {
				CollectInfoModel info = (CollectInfoModel)lstInfos.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				
				// These keys are the ones the click handlers and getView read back, for example
				// "type" for routing and "title" for the recoloured view.
				map.put("id", info.getInfoId());
				map.put("url", info.getInfoUrl());
				map.put("title", info.getInfoTitle());
				map.put("otime", info.getInfoTime());
				map.put("source", info.getInfoSource());
				map.put("type", info.getInfoType());
				lstData.add(map);
			}
			mCollectInfoWrapper.updateData(lstData);
		}
		// The list redraws in both branches, so read-state and theme colours are reapplied after
		// every reload.
		mCollectInfoWrapper.notifyDataSetChanged();
	}
}
