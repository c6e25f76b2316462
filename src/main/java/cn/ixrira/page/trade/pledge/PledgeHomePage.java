/*
 * Home page of the stock-pledge business, with a grid of four common functions, a list of three
 * query-type functions and a learning list holding a header row and one notice entry. initData
 * builds one map per entry with the function's name, id and default image, then passes each list
 * to the Wrapper around that view's adapter. The grid and query click handlers read the entry back
 * from the same Wrapper by position, log a statistics event and open the function by its id
 * through FunctionFactory. A guide area with an open-business link is shown only when pledge
 * business is supported.
 */
package cn.ixrira.page.trade.pledge;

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
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 股票质押业务的主页
 *
 */
public class PledgeHomePage extends TradeImpl {

    //		常用功能
    private GridView mGvCommon = null;
    /**
     * Wraps the adapter already set on the view, so initData can replace the rows with updateData
     * and the click handler can read a row back by position.
     */
    private Wrapper mCommonWrapper = null;

    //查询等
    private ListView mLvOthers = null;
    private Wrapper mOthersWrapper = null;

    //功能数组
    private String[] IDS_COMMON = {"21080", "21081", "21082", "21083"};
    /**
     * Ids for the query list. Each one is turned into a Function in initData to get its name and
     * image.
     */
    private String[] IDS_OTHERS = {"21085", "21086", "21087"};
    private List<Map<String, Object>> mLstCommons = new ArrayList<Map<String, Object>>();

    //学习
    private ListView mLvLearn = null;
    private Wrapper mLearnWrapper = null;
    private String[] LEARN_NAMES = {"股票质押业务须知"};
    /**
     * A new int array holds zeros, so the single learning item gets id 0, which is the id the
     * click handler maps to the notice page. The array must be at least as long as LEARN_NAMES.
     */
    private int[] LEARN_IDS = new int[1];

    @Override
    protected void initPage() {
        mGvCommon = (GridView) findViewById(R.id.pledgehome_gv_common);
        mCommonWrapper = new Wrapper(mGvCommon.getAdapter());
        mGvCommon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the id that initData stored under funid, logs it under the CTrade event,
                // and then opens that function with this page as the caller.
                String funcId = (String) mCommonWrapper.getItem(position).get("funid");
                StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
                FunctionFactory.getInstance().openFunction(getContext(), PledgeHomePage.this, funcId);
            }
        });

        mLvOthers = (ListView) findViewById(R.id.pledgehome_lv_others);
        mLvOthers.setFooterDividersEnabled(true);
        mOthersWrapper = new Wrapper(mLvOthers.getAdapter());
        mLvOthers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String funcId = (String) mOthersWrapper.getItem(position).get("funid");
                StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
                FunctionFactory.getInstance().openFunction(getContext(), PledgeHomePage.this, funcId);
            }
        });

        mLvLearn = (ListView) findViewById(R.id.pledgehome_lv_learn);
        mLearnWrapper = new Wrapper(mLvLearn.getAdapter());
        mLvLearn.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the list's header views so the index lines up with the wrapper data.
                // Data index 0 is the divider row, which has no id key and is ignored. Index 1 is
                // the notice item with id 0, which opens gotoNotice.
                int index = position - mLvLearn.getHeaderViewsCount();
                Map<String, Object> map = mLearnWrapper.getItem(index);
                if (map.containsKey("id")) {
                    int id1 = (Integer) map.get("id");
                    String name = (String) map.get("name");
                    if (id1 == 0) {
                        gotoNotice();
                    }
                }
            }
        });

        //开通引导
        View guideArea = findViewById(R.id.trade_ll_guidearea);
        // The guide area is optional in the layout. When pledge business is supported it is shown
        // and its open link goes to business "9"; otherwise it is hidden.
        if (guideArea != null) {
            if (BusinessConfigUtils.isSupportPledge()) {
                //显示
                guideArea.setVisibility(View.VISIBLE);
                //开通业务
                TextView tvOpen = (TextView) findViewById(R.id.trade_tv_open);
                if (tvOpen != null) {
                    tvOpen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //跳转到开通页面
                            BusinessConfigUtils.getInstance(getContext()).gotoBusiness("9", getContext());
                        }
                    });
                }
            } else {
                //隐藏
                guideArea.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initData() {
        //加载功能列表
        loadFuncList("20013");

        //常用功能
        mLstCommons.clear();
        // Each common entry stores the function name, the id returned by the created Function, and
        // its default image.
        for (int i = 0; i < IDS_COMMON.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            String funcId = IDS_COMMON[i];
            Function function = FunctionFactory.getInstance().createFunction(funcId);
            map.put("funname", function.getFuncName());
            map.put("funid", function.getFuncId());
            map.put("func_img", function.getFuncDefaultImg(getContext()));
            mLstCommons.add(map);
        }
        mCommonWrapper.updateData(mLstCommons);

        //查询等
        List<Map<String, Object>> lstOthers = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < IDS_OTHERS.length; i++) {
            String funcId = IDS_OTHERS[i];
            Function function = FunctionFactory.getInstance().createFunction(funcId);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("funname", function.getFuncName());
            // Here the id stored is the raw string from IDS_OTHERS rather than the one returned by
            // function.getFuncId().
            map.put("funid", IDS_OTHERS[i]);
            map.put("func_img", function.getFuncDefaultImg(getContext()));
            lstOthers.add(map);
        }
        mOthersWrapper.updateData(lstOthers);

        //学习
        List<Map<String, Object>> lstLearns = new ArrayList<Map<String, Object>>();
        // The first row is a group header marked by CommonAdapter_group 1, and the item rows that
        // follow use 0.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("divider_name", "快融宝业务知识");
        map.put("CommonAdapter_group", 1);
        lstLearns.add(map);
        for (int i = 0; i < LEARN_NAMES.length; i++) {
            Map<String, Object> map2 = new HashMap<String, Object>();
            map2.put("title", LEARN_NAMES[i]);
            map2.put("id", LEARN_IDS[i]);
            map2.put("CommonAdapter_group", 0);
            lstLearns.add(map2);
        }
        mLearnWrapper.updateData(lstLearns);
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        int itemId = menuitem.getItemId();
        // Menu item id 0 closes the page, and any other item is ignored.
        if (itemId == 0) {
            finish();
        }
    }

    private void gotoNotice() {
        // Opens the browser page described by the trade_browserfortrade XML. It passes the bundled
        // asset page as key_url and the page title as key_title.
        PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.trade_browserfortrade));
        Bundle arguments = new Bundle();
        arguments.putString("key_url", "file:///android_asset/pledge_notice.html");
        arguments.putString("key_title", "股票质押业务须知");
        intent.setArguments(arguments);
        startPage(intent);
    }
}
