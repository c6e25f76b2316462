/*
 * Shows a confirmation dialog listing name/value rows, two of which can be changed in place by
 * picking from a pop-up list. Callers add pairs, the account list, order-type names and labels
 * before the dialog is built. initData turns each pair into a two-key map in mLstData, and
 * initDialog binds that list to a SimpleAdapter whose getView decides per row, by its label text,
 * whether tapping the value opens a chooser. Choices are written back into the row map and kept in
 * mAccountIndex and mOrderTypeNameIndex, which getAccount and getOrderTypeNameIndex return.
 */
package cn.ixrira.dlg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.ixrira.data.SecAccountInfo;

import com.android.haitong.R;
import com.gallenia.libs.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfirmListDialog extends CustomDialog {
	private List<SecAccountInfo> mLstAccounts = null;
	private int mAccountIndex = 0;
	private String[] mOrderTypeNames = null; 
	private int mOrderTypeNameIndex = 0;
	private boolean mIsHgt = false;
	/**
	 * Source pairs in display order; initData rebuilds mLstData from them, so pairs added after
	 * initData has run are not shown until it runs again.
	 */
	private List<NameValuePair> mLstPairs = new ArrayList<NameValuePair>();
	private ListView mListView = null;
	private SimpleAdapter mAdapter = null;
	/**
	 * Adapter backing list; each entry maps ITEM_NAME and ITEM_VALUE, and the pickers and the
	 * price toggle edit this list directly.
	 */
	private List<Map<String, String>> mLstData = new ArrayList<Map<String,String>>();
	private final String ITEM_NAME = "item_name";
	private final String ITEM_VALUE = "item_value";
	
	private View.OnClickListener mOkListener = null;
	private View.OnClickListener mCancelListener = null;
	private TextView mTvOk = null;
	private TextView mTvCancel = null;
	private TextView mTvTitle = null;
	private TextView mTvMessage = null;
	private String mTitle = "";
	private String mMessage = "";
	private int mMessageColor = Color.GRAY;
	private String mOkLbl = "确定";
	private String mCancelLbl = "取消";
	
	/**
	 * Row map and original position of the pair labelled 委托价格 (order price), kept so the row can
	 * be taken out and put back at the same place; null and -1 mean no such row was found.
	 */
	private Map<String, String> mMapPrice = null;
	private int mPriceIndex = -1;
	
	public ConfirmListDialog(){}
	public ConfirmListDialog(Fragment ctx) {
		super(ctx);
	}
	
	public void addPair(NameValuePair pair) {
		mLstPairs.add(pair);
	}
	
	public void addPair(String name, String value) {
		addPair(new NameValuePair(name, value));
	}
	
	public void setPairs(List<NameValuePair> lst) {
		mLstPairs.clear();
		mLstPairs.addAll(lst);
	}

	@Override
	protected void initDialog() {
		setContentView(R.layout.layout_dlg_confirmlist);
		
		mListView = (ListView) findViewById(R.id.dlg_listview);
		if (mListView != null) {
			mAdapter = new SimpleAdapter(getActivity(), 
					mLstData,
					R.layout.layout_dlg_confirmlist_listitem,
					new String[]{ITEM_NAME, ITEM_VALUE}, 
					new int[]{R.id.item_tv_name, R.id.item_tv_value}){

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Holds the very map shown in this row, so a picker's choice written into it
					// appears after notifyDataSetChanged rebinds the row.
					final Map<String, String> map = (Map<String, String>) getItem(position);
					View v = super.getView(position, convertView, parent);
					
					TextView tvValue = (TextView) v.findViewById(R.id.item_tv_value);
					TextView tvName = (TextView) v.findViewById(R.id.item_tv_name);
					
					// The label is read after super.getView has bound it, and it alone picks the
					// row's behaviour: 委托方式 (order type) and 股东账号 (shareholder account) can get a
					// down arrow and a chooser, and every other row has its arrow cleared.
					String strName = tvName.getText().toString();
					if ("委托方式".equals(strName)) {
						tvValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_arrowdown, 0);
						tvValue.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								builder.setTitle("请选择委托方式");
								builder.setSingleChoiceItems(mOrderTypeNames, 
										mOrderTypeNameIndex, 
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int index) {
										mOrderTypeNameIndex = index;
										map.put(ITEM_VALUE, mOrderTypeNames[index]);
										
										// 非沪港通时，根据委托方式显示或移除委托价格一行
										if (!mIsHgt) {
											if (index == 0) { // 选中第一种委托方式时，将委托价格放回原位置
												if (null != mMapPrice && !mLstData.contains(mMapPrice)) {
													// Example: pairs A, 委托方式, 委托价格, B give mPriceIndex
													// 2; picking type 1 removes the price row and leaves
													// three rows, and picking type 0 again puts it back
													// at index 2. Only this row is ever removed, so the
													// rows before it keep their positions and the stored
													// index still fits; the contains check stops a
													// second insert.
													mLstData.add(mPriceIndex, mMapPrice);
												}
											} else {		// 其他委托方式时，移除委托价格
												if (null != mMapPrice && mLstData.contains(mMapPrice)) {
													mLstData.remove(mMapPrice);
												}
											}
										}
										
										notifyDataSetChanged();
										dialog.dismiss();
									}
								});
								
								AlertDialog dlg = builder.create();
								dlg.show();
							}
						});
					} else if ("股东账号".equals(strName)) {
						if (null == mLstAccounts || mLstAccounts.size() <= 0) {
							tvValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						} else {
							tvValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_arrowdown, 0);
							tvValue.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Account labels are rebuilt from mLstAccounts on each tap, so
									// a list replaced through setAccountList is picked up; the
									// chosen label text becomes the row value.
									final String[] accounts = new String[mLstAccounts.size()];
									for (int i=0; i<accounts.length; ++i) {
										SecAccountInfo acc = mLstAccounts.get(i);
										accounts[i] = acc.toFormatString();
									}
									
									AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
									builder.setTitle("请选择股东账号");
									builder.setSingleChoiceItems(accounts, mAccountIndex, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int index) {
											mAccountIndex = index;
											map.put(ITEM_VALUE, accounts[index]);
											notifyDataSetChanged();
											dialog.dismiss();
										}
									});
									
									AlertDialog dlg = builder.create();
									dlg.show();
								}
							});
						}
					} else {
						tvValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					
					return (v);
				}
			};
			
			mListView.setAdapter(mAdapter);
		}
		
		mTvOk = (TextView) findViewById(R.id.dlg_tv_ok);
		if (mTvOk != null) {
			mTvOk.setText(mOkLbl);
			mTvOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					if (null != mOkListener) {
						mOkListener.onClick(v);
					}
				}
			});
		}
		
		mTvCancel = (TextView) findViewById(R.id.dlg_tv_cancel);
		if (mTvCancel != null) {
			mTvCancel.setText(mCancelLbl);
			mTvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					if (null != mCancelListener) {
						mCancelListener.onClick(v);
					}
				}
			});
		}
		
		mTvTitle = (TextView) findViewById(R.id.dlg_tv_title);
		if (mTvTitle != null) {
			mTvTitle.setText(mTitle);
		}
		
		mTvMessage = (TextView) findViewById(R.id.dlg_tv_message);
		// The message view is only filled and coloured when there is non-empty text; otherwise its
		// visibility is left as the layout defines it.
		if (mTvMessage != null && mMessage != null && mMessage.length() > 0) {
			mTvMessage.setVisibility(View.VISIBLE);
			mTvMessage.setText(mMessage);
			mTvMessage.setTextColor(mMessageColor);
		}
	}

	@Override
	protected void initData() {
		// Clearing first lets initData run more than once without duplicating rows; if several
		// pairs carry the price label, the last one is the one remembered.
		mLstData.clear();
		
		Map<String, String> map;
		for (int i=0; i < mLstPairs.size(); ++i) {
			NameValuePair pair = mLstPairs.get(i);
			map = new HashMap<String, String>();
			map.put(ITEM_NAME, pair.getName());
			map.put(ITEM_VALUE, pair.getValue());
			
			if ("委托价格".equals(pair.getName())) {
				mMapPrice = map;
				mPriceIndex = i;
			}
			
			mLstData.add(map);
		}
		
		// mAdapter is null until initDialog has found the list view, so this refresh only matters
		// when data is rebuilt after the dialog was built.
		if (null != mAdapter) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public void setMessage(String msg) {
		mMessage = msg;
	}
	
	public void setMessageColor(int color) {
		mMessageColor = color;
	}

	public void setOnOkListener(View.OnClickListener listener) {
		mOkListener = listener;
	}

	public void setOnOkListener(String okLbl, View.OnClickListener listener) {
		mOkLbl = okLbl;
		mOkListener = listener;
	}
	
	public void setOnCancelListener(View.OnClickListener listener) {
		mCancelListener = listener;
	}
	
	public void setOnCancelListener(String cancelLbl, View.OnClickListener listener) {
		mCancelLbl = cancelLbl;
		mCancelListener = listener;
	}
	
	public void setAccountList(List<SecAccountInfo> listAccounts, int currentAccountIndex) {
		mLstAccounts = listAccounts;
		mAccountIndex = currentAccountIndex;
	}
	
	/**
	 * Names feed the order-type chooser; the index is the preselected entry and the value
	 * getOrderTypeNameIndex returns until the user picks another.
	 */
	public void setOrderTypeNames(String[] orderTypNames, int orderTypeNameIndex) {
		mOrderTypeNames = orderTypNames;
		mOrderTypeNameIndex = orderTypeNameIndex;
	}
	
	public SecAccountInfo getAccount() {
		return (null == mLstAccounts || mLstAccounts.size() == 0) ? null : mLstAccounts.get(mAccountIndex);
	}
	
	public int getOrderTypeNameIndex() {
		return mOrderTypeNameIndex;
	}
	
	// 设置当前要委托的是否是沪港通的交易品种
	public void setHgt(boolean isHgt) {
		mIsHgt = isHgt;
	}
}
