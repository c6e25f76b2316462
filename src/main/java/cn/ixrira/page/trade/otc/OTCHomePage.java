/*
 * Builds a trading menu of OTC functions: a grid of four common entries and a list of two others,
 * each row a map holding the name, image and function id created by FunctionFactory. Tapping a row
 * logs a "CTrade" statistics event and opens the function by its id, and the first two grid
 * positions also pass OTCHome2Page the on-sale or pre-sale product type. A guide area with an
 * opening link is shown only when BusinessConfigUtils reports OTC support. initData fills the
 * wrappers that initPage creates, so it depends on initPage having run first.
 */
package cn.ixrira.page.trade.otc;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.utils.BusinessConfigUtils;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OTCHomePage extends TradeImpl {

    private GridView mGvCommon = null;
    private Wrapper mCommonWrapper = null;
    private ListView mLvOthers = null;
    private Wrapper mOthersWrapper = null;

    /**
     * The order matters: the grid positions of the first two ids are the ones that carry a
     * product-type extra when tapped.
     */
    private String[] IDS_COMMON = new String[]{
            "21074", "10018", "21079", "21075"};
    private String[] IDS_OTHERS = new String[]{"21077", "21076"};

    private List<Map<String, Object>> mLstCommons = new ArrayList<>();

    @Override
    protected void initPage() {
        mGvCommon = (GridView) findViewById(R.id.otchome_gv_common);
        // The wrapper holds the adapter from the layout; click handlers read each row's map back
        // by position and take its "funid".
        mCommonWrapper = new Wrapper(mGvCommon.getAdapter());
        mGvCommon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String funcId = (String) mCommonWrapper.getItem(position).get("funid");
                StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);

                Bundle b = new Bundle();
                // Position 0 sends TYPE_ONSELL and position 1 sends TYPE_PRESELL; taps on the
                // third or fourth entry open the function with an empty bundle.
                if (position == 0) {
                    b.putInt(OTCHome2Page.EXTRA_KEY_PRODUCT_TYPE, OTCHome2Page.TYPE_ONSELL);
                } else if (position == 1) {
                    b.putInt(OTCHome2Page.EXTRA_KEY_PRODUCT_TYPE, OTCHome2Page.TYPE_PRESELL);
                }
                FunctionFactory.getInstance().openFunction(getContext(), OTCHomePage.this, funcId, b);
            }
        });
        mLvOthers = (ListView) findViewById(R.id.otchome_lv_others);
        mLvOthers.setFooterDividersEnabled(true);
        mOthersWrapper = new Wrapper(mLvOthers.getAdapter());
        mLvOthers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String funcId = (String) mOthersWrapper.getItem(position).get("funid");
                StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
                FunctionFactory.getInstance().openFunction(getContext(), OTCHomePage.this, funcId);
            }
        });

        View guideView = findViewById(R.id.trade_ll_guidearea);
        if (guideView != null) {
            // With OTC support the guide area and its opening link are shown; without it the area
            // is removed from layout with GONE.
            if (BusinessConfigUtils.isSupportOTC()) {
                guideView.setVisibility(View.VISIBLE);

                TextView openTv = (TextView) findViewById(R.id.trade_tv_open);
                if (openTv != null) {
                    openTv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            BusinessConfigUtils.getInstance(getContext()).gotoBusiness("6", getContext());
                        }
                    });
                }
            } else {
                guideView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initData() {
        loadFuncList("20012");
        // The field list is cleared first so that running initData again does not duplicate the
        // four common entries.
        mLstCommons.clear();
        for (int i = 0; i < IDS_COMMON.length; i++) {
            Map<String, Object> map = new HashMap<>();
            String funcId = IDS_COMMON[i];
            Function func = FunctionFactory.getInstance().createFunction(funcId);
            map.put("funname", func.getFuncName());
            map.put("func_img", func.getFuncDefaultImg(getContext()));
            map.put("funid", func.getFuncId());
            mLstCommons.add(map);
        }
        mCommonWrapper.updateData(mLstCommons);

        // Built as a new local list on each call, unlike mLstCommons, which is a field that is
        // cleared and reused.
        List<Map<String, Object>> lstOthers = new ArrayList<>();
        for (int i = 0; i < IDS_OTHERS.length; i++) {
            String funcId = IDS_OTHERS[i];
            Function func = FunctionFactory.getInstance().createFunction(funcId);
            Map<String, Object> map = new HashMap<>();
            map.put("funname", func.getFuncName());
            map.put("funid", IDS_OTHERS[i]);
            map.put("func_img", func.getFuncDefaultImg(getContext()));
            lstOthers.add(map);
        }
        mOthersWrapper.updateData(lstOthers);
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
    }

    @Override
    public void onPageBarMenuItemSelected(int menutype, BarMenuItem menuitem) {
        int menuid = menuitem.getItemId();
        // Menu item 0 closes the page.
        if (menuid == 0) {
            finish();
        }

    }
}
