/*
 * Builds the hall page: a header, a fixed list of business entries, an open-account area and a
 * my-assets link. initPage finds the views and creates the list Wrapper. initData fills that
 * Wrapper with one row per entry in IDS_BUSINESSES, so initPage must run first. Tapping a row
 * passes its "funid" to BusinessConfigUtils.gotoBusiness. onChangeTheme recolours the dividers and
 * background, then refreshes the list so each row's getView reapplies the inherited mItemSelector
 * and mTextColor values.
 */
package cn.ixrira.page.hall;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.page.PageImpl;
import cn.ixrira.utils.BusinessConfigUtils;
import cn.ixrira.utils.BusinessConfigUtils.BusinessInfo;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Hall3Page extends PageImpl implements OnClickListener {
    /**
     * The array order is the order of rows in the list, and only id "7" shows the recommend badge.
     */
    public static final String[] IDS_BUSINESSES =
        {"7", "6", "14", "9", "1", "2", "5", "3", "8", "12"};



    private LinearLayout mBusinessesHeader = null;

    private LinearLayout mBusinessesGroup = null;
    private View mDivider1 = null;
    private View mDivider2 = null;

    private ListView mLvBusinesses = null;
    private Wrapper mBusinessesWrapper = null;

    private View mOpenArea = null;
    private TextView mTvOpen = null;
    private TextView mTvMyAssets = null;

    @Override
    protected void initPage() {
        mBusinessesHeader = (LinearLayout) findViewById(R.id.hall_ll_businessesheader);
        ((TextView)mBusinessesHeader.findViewById(R.id.item_tv_more)).setVisibility(View.GONE);
        mBusinessesGroup = (LinearLayout)mBusinessesHeader.findViewById(R.id.item_ll_groupname);
        // Setting a listener makes the header clickable, so taps on it are consumed and do
        // nothing.
        mBusinessesHeader.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            }
        });

        mLvBusinesses = (ListView) findViewById(R.id.hall_lv_businesses);
        mLvBusinesses.setOnItemClickListener(new OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
                // The position indexes the Wrapper's data, which holds the maps built in initData,
                // so "funid" is one of the IDS_BUSINESSES values.
                String type = (String) mBusinessesWrapper.getItem(position).get("funid");
                BusinessConfigUtils.gotoBusiness(getContext(), Hall3Page.this, type);
            }
        });
        // Wraps whatever adapter the ListView already holds, and styles each row before the base
        // class binds it.
        mBusinessesWrapper = new Wrapper(mLvBusinesses.getAdapter()) {
            @Override
            public View getView(int position, Map<String, Object> t, int style, View convertView) {
                // Applied on every bind so that recycled rows follow the current theme after
                // notifyDataSetChanged.
                convertView.setBackgroundResource(mItemSelector);
                TextView tvFuncName = (TextView) convertView.findViewWithTag("funname");
                if (tvFuncName != null) {
                    tvFuncName.setTextColor(mTextColor);
                }
                ImageView ivRecommend = (ImageView) convertView.findViewById(R.id.item_iv_recommend);
                if (ivRecommend != null) {
                    String funcType = (String) t.get("funid");
                    // INVISIBLE keeps the badge's space, so rows with and without it stay aligned.
                    ivRecommend.setVisibility("7".equals(funcType) ? View.VISIBLE : View.INVISIBLE);
                }
                // The base Wrapper does the remaining binding of the map onto the row.
                return super.getView(position, t, style, convertView);
            }
        };

        mOpenArea = findViewById(R.id.btn_ll_open);
        mOpenArea.setOnClickListener(this);
        mTvOpen = (TextView) mOpenArea.findViewById(R.id.btn_tv_open);

        mDivider1 = findViewById(R.id.hall_divider1);
        mDivider2 = findViewById(R.id.hall_divider2);

        mTvMyAssets = (TextView) findViewById(R.id.hall3_tv_myassets);
        mTvMyAssets.setOnClickListener(this);

        bindBar(R.id.main_titlebar);
    }

    @Override
    protected void initData() {
        // Each map carries "funname", "ftitle" and "funid". getView and the item click listener
        // read "funid" by that key.
        List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();

        BusinessConfigUtils config = BusinessConfigUtils.getInstance(getContext());
        BusinessInfo info = null;
        for (int i = 0; i < IDS_BUSINESSES.length; i++) {
            info = config.getBusinessInfo(IDS_BUSINESSES[i]);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("funname", info.mAppName);
            map.put("ftitle", info.mAppInfo);
            map.put("funid", info.mAppType);
            lstData.add(map);
        }
        // Replaces the list contents, so calling initData again rebuilds the rows rather than
        // appending to them.
        mBusinessesWrapper.updateData(lstData);
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        requestData();
    }

    @Override
    protected void onPagePause() {
        super.onPagePause();
    }

    @Override
    public boolean onCreatePageBarMenu(int barId, BarMenu menu) {
        // A single centred text item with id 1 forms the title.
        BarMenuTextItem item = new BarMenuTextItem(1, "掌厅");
        item.setItemPosition("center");
        menu.addItem(item);

        return true;
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuItem) {
        switch(menuItem.getItemId()) {
            default:break;
        }
    }

    @Override
    public void requestData() {
    }

    @Override
    protected void onHttpResponse(HttpModel model, Bundle transport) {
        String strUrl = model.getSourceUrl();
    }

    @Override
    public void onChangeTheme(int theme) {
        // 1 is the dark theme
        if (theme == 1) {
            // The null checks let this run even if the views have not been found yet.
            if (mDivider1 != null) {
                mDivider1.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
            }
            if (mDivider2 != null) {
                mDivider2.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
            }
            getContentView().setBackgroundColor(
                    getContext().getResources().getColor(R.color.bg_page_dark));
        } else {
            if (mDivider1 != null) {
                mDivider1.setBackgroundColor(FontUtils.COLOR_SPACE);
            }
            if (mDivider2 != null) {
                mDivider2.setBackgroundColor(FontUtils.COLOR_SPACE);
            }
            getContentView().setBackgroundColor(
                    getContext().getResources().getColor(R.color.bg_page));
        }
        // These calls sit outside the theme branch because they use the inherited mItemSelector
        // and mTextColor values and do not choose a colour here.
        if (mBusinessesGroup != null) {
            mBusinessesGroup.setBackgroundResource(mItemSelector);
        }
        if (mBusinessesWrapper != null) {
            // Rebinds the visible rows so getView applies the new selector and text colour.
            mBusinessesWrapper.notifyDataSetChanged();
        }
        if (mOpenArea != null) {
            mOpenArea.setBackgroundResource(mItemSelector);
        }
        if (mTvOpen != null) {
            mTvOpen.setTextColor(mTextColor);
        }
    }

    @Override
    public void onClick(View v) {
        // Both the open area and the my-assets text were given this listener in initPage, so the
        // id tells them apart.
        switch (v.getId()) {
            case R.id.btn_ll_open:
                SecurityHome.gotoOpen(getContext());
                break;
            case R.id.hall3_tv_myassets:
                FunctionFactory.getInstance().openFunction(getContext(), Hall3Page.this, "30001");
                break;
            default:
                break;
        }
    }
}
