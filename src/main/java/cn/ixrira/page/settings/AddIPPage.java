/*
 * Provides a settings page for adding a server site, given as name, network line, IP, port and
 * type, to the shared ServerInfo singleton. The add button handler validates the form, appends a
 * SiteInfo to the singleton's list for the chosen type and shows a success alert. Dismissing that
 * alert persists every type's list through saveServerList and then clears the form. Spinner
 * positions index the parallel constant arrays, so those arrays must stay aligned.
 */
package cn.ixrira.page.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.SiteInfo;
import cn.ixrira.data.pkg.sms.SmsInterface;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddIPPage extends PageImpl implements SmsInterface {
	/**
	 * Parallel to S_SITETYPE_NAMES by index: the type spinner shows the names, and its selected
	 * position picks the id here.
	 */
	public final static String S_SITETYPE_IDS[] = {"trade", "quote", "zxg", "sms"};
	public final static String S_SITETYPE_NAMES[] = {"交易", "行情", "自选", "短信"};
	
	private EditText mEdtSiteName = null;
	private Spinner mSpSiteLine = null;
	final private String S_SITELINES[] = {"联通", "电信", "移动"};
	private EditText mEdtIp = null;
	private EditText mEdtPort = null;
	private Button mBtnAdd = null;
	private Spinner mSpSiteType = null;
	private ArrayAdapter<String> mSiteLinesAdapter = null;
	private ArrayAdapter<String> mSiteTypesAdapter = null;

	/**
	 * Runs only after the success alert closes: it saves first so the new site is stored, then
	 * empties the inputs for the next entry.
	 */
	private DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			saveServerList(getContext());
			resetData();
		}
	};

	private View.OnClickListener mOnBtnAddClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String sitename = mEdtSiteName.getText().toString();
			// Fields are checked in order name, IP, port; the first empty one shows its tip and
			// ends the handler without adding anything.
			if (sitename.length() == 0) {
				showTip("站点名称不能为空!");
				return;
			}
			String siteip = mEdtIp.getText().toString();
			if (siteip.length() == 0) {
				showTip("IP地址或者域名填写不正确!");
				return;
			}
			String siteport = mEdtPort.getText().toString();
			if (siteport.length() == 0) {
				showTip("站点地址端口不能为空!");
				return;
			}
			// The line spinner's adapter is built from S_SITELINES, so its position indexes the
			// same array directly.
			String siteline = S_SITELINES[mSpSiteLine.getSelectedItemPosition()];
			// One position serves both arrays; for example, picking the second type yields id
			// "quote" and name "行情".
			String sitetypeid = S_SITETYPE_IDS[mSpSiteType.getSelectedItemPosition()];
			String sitetypename = S_SITETYPE_NAMES[mSpSiteType.getSelectedItemPosition()];
			// IP and port are joined with a colon, so "host" and "80" give "host:80".
			String siteaddress = siteip + ":" + siteport;
			//添加到站点列表中
			SiteInfo siteInfo = new SiteInfo(sitename, siteaddress, siteline, "trade");
			ServerInfo serverInfo = ServerInfo.getInstance();
			// The site goes into the singleton's list for the selected type id; storage is only
			// written later, in the dismiss listener.
			List<SiteInfo> siteinfos = serverInfo.getSiteInfos(sitetypeid);
			siteinfos.add(siteInfo);
			showAlert("增加" + sitetypename + "站点地址[" + siteaddress + "]成功!", mOnDismissListener);
		}
	};
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	};
	
	@Override
	protected void initPage() {
		mEdtSiteName = (EditText) findViewById(R.id.addip_edt_sitename);
		mSpSiteLine = (Spinner) findViewById(R.id.addip_sp_siteline);
		mBtnAdd = (Button) findViewById(R.id.addip_btn_add);
		mBtnAdd.setOnClickListener(mOnBtnAddClick);
		mEdtIp = (EditText) findViewById(R.id.addip_edt_ip);
		mEdtIp.addTextChangedListener(mTextWatcher);
		mEdtPort = (EditText) findViewById(R.id.addip_edt_port);
		mSpSiteType = (Spinner) findViewById(R.id.addip_sp_sitetype);
		
		// Both adapters take the same constant arrays the click handler indexes, which keeps
		// spinner positions and array entries matched.
		mSiteLinesAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, S_SITELINES);
		mSiteLinesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpSiteLine.setAdapter(mSiteLinesAdapter);
		mSiteTypesAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, S_SITETYPE_NAMES);
		mSiteTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpSiteType.setAdapter(mSiteTypesAdapter);
	}

	@Override
	protected void initData() {
		mEdtSiteName.requestFocus();
	}
	
	private void resetData() {
		mEdtSiteName.setText("");
		mEdtIp.setText("");
		mEdtPort.setText("");
		mEdtSiteName.requestFocus();
	}

	@Override
	protected void onPagePause() {
		super.onPagePause();
	}

	/**
	 * Static so it can be called without a page instance; it rewrites the "list" array inside the
	 * stored server-list JSON and keeps the other keys.
	 */
	public static void saveServerList(Context context) {
		ServerInfo serverInfo = ServerInfo.getInstance();
		String strNetResult = serverInfo.getServerList();
		try {
			JSONObject jsnetresult = new JSONObject(strNetResult);
			jsnetresult.remove("list");
			//{"server":"","type":"","name":"","net":""},...
			JSONArray jslist = new JSONArray();
			// Entries are emitted type by type in S_SITETYPE_IDS order, and each entry's "type"
			// comes from the list it was read from.
			for (int index = 0; index < S_SITETYPE_IDS.length; ++index) {
				List<SiteInfo> lstsiteinfos = serverInfo.getSiteInfos(S_SITETYPE_IDS[index]);
				for (int itemindex = 0; itemindex < lstsiteinfos.size(); ++itemindex) {
					SiteInfo siteinfo = lstsiteinfos.get(itemindex);
					JSONObject siteinfojs = new JSONObject();
					siteinfojs.put("server", siteinfo.mSiteAddress);
					siteinfojs.put("type", S_SITETYPE_IDS[index]);
					siteinfojs.put("name", siteinfo.mSiteName);
					siteinfojs.put("net", siteinfo.mSiteLine);
					jslist.put(siteinfojs);
				}
			}
			jsnetresult.put("list", jslist);
			serverInfo.setServerList(jsnetresult.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached even when JSON parsing fails, in which case the server-list string is saved
		// unchanged.
		serverInfo.save(context);
	}

	@Override
	public void onPageBarMenuItemSelected(int barid, BarMenuItem menuitem) {
		int itemid = menuitem.getItemId();
		// Menu item id 0 closes the page; any other id is ignored.
		if (itemid == 0) {
			finish();
		}
	}

}
