/*
 * Builds a trade function list page from a map of group names to (name, id) pairs loaded for
 * mFuncId in receiveData. initData shows a single group as a flat list with no header, or several
 * groups as collapsible sections built by addOneList, all starting expanded. A tapped row opens
 * its function through FunctionFactory; for functions that support multiple accounts, the bundle
 * carries a login type taken from the passed-in value or else from the toolbar tab. initData also
 * sets toolbar visibility, logs a statistics event and may show a guide strip linking to a
 * business page, while the bar menu supplies the title and a close action.
 */
package cn.ixrira.page.trade;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.utils.BusinessConfigUtils;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.widget.OptimizedListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

/**
 * 交易功能列表页面，TradeImpl功能实现类。
 *
 * 根据功能id加载以组分组的功能集合。如果只有一个组，则不显示分组布局，直接显示列表。如果有多个组，按组分组，可展开。
 */
public class TradeListPage extends TradeImpl {
    /**
     * Maps each group name to its functions, each pair holding the display name as name and the
     * function id as value. LinkedHashMap keeps the groups in load order, which is the order the
     * sections are added. It stays null when receiveData gets a null bundle, and initData then
     * adds no lists.
     */
    private LinkedHashMap<String, BasicNameValuePair[]> mMapFuncs = null;

    private final String ITEM_GROUP = "item_group";
    private final String ITEM_LIST = "item_list";

    private LinearLayout mContent = null;

    private ToolBar mToolBar = null;

    // 传入的账户类型，0表示未指定，由工具栏选择决定
    private int mLoginType = 0;

    /**
     * Guide strip holding trade_tv_hint and trade_tv_open. initData shows it only for function ids
     * 20012 and 20013 when the matching business is supported, and hides it otherwise.
     */
    private View mGuideArea = null;

    @Override
    protected void initPage() {
        // initData dereferences all three views, so they need to be bound before it runs.
        mToolBar = (ToolBar) findViewById(R.id.tradelist_toolbar);
        mContent = (LinearLayout) findViewById(R.id.tradelist_content);
        mGuideArea = findViewById(R.id.trade_ll_guidearea);
    }

    /**
     * Builds one collapsible section: a header with the group name above a list of its functions,
     * stacked in a vertical LinearLayout. isExpand sets the starting state. The header arrow
     * points up while the list is visible and down while it is gone, and tapping the header flips
     * both.
     */
    private LinearLayout addOneList(String name, final BasicNameValuePair[] lstFuncs, boolean isExpand) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        View group = View.inflate(getContext(), R.layout.trade_list_listgroup, null);
        final TextView tvGroup = (TextView) group.findViewById(R.id.item_tv_groupname);
        tvGroup.setText(name);

        View list = View.inflate(getContext(), R.layout.trade_list_sublist, null);
        final OptimizedListView lvSubList = (OptimizedListView) list.findViewById(R.id.item_lv_list);

        lvSubList.setScroll(false);
        List<Map<String, String>> lstData = new ArrayList<Map<String, String>>();

        // Each pair becomes a row map, with id from the pair value and name from the pair name.
        // Only name is bound to item_tv_name; id is kept for the click handler. An empty array
        // gives a header over an empty list.
        for (int i = 0; i < lstFuncs.length; i++) {
            Map<String, String> m = new HashMap<String, String>();
            BasicNameValuePair pair = lstFuncs[i];
            m.put("id", pair.getValue());
            m.put("name", pair.getName());
            lstData.add(m);
        }
        SimpleAdapter adapter = new SimpleAdapter(getContext(), lstData, R.layout.trade_list_sublist_listitem,
                new String[] { "name" }, new int[] { R.id.item_tv_name });
        lvSubList.setAdapter(adapter);

        // Final alias so the anonymous listener can capture the list. The clicked index maps
        // straight to this list because the adapter shows it in the same order.
        final List<Map<String, String>> lstData_temp = lstData;
        lvSubList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int index, long id) {
                String funcId = lstData_temp.get(index).get("id");

                Bundle bundle = new Bundle();
                if(Function.supportMultiAccount(funcId)){
                    // As in the single-group path: a login type passed in is forwarded, else the
                    // toolbar tab decides.
                    if (mLoginType != 0) {
                        bundle.putInt("key_logintype", mLoginType);
                    } else if (mToolBar.getCurrentItem() == 1) {
                        // Example: with mLoginType 0 and the toolbar on item 1, the bundle gets
                        // key_logintype 2; any other item gives 1.
                        bundle.putInt("key_logintype", 2);
                    } else {
                        bundle.putInt("key_logintype", 1);
                    }
                }

                // Functions that don't support multiple accounts are opened with an empty bundle.
                FunctionFactory.getInstance().openFunction(getContext(), TradeListPage.this,
                            funcId, bundle);
            }
        });

        layout.addView(group);
        layout.addView(list);

        if (isExpand) {
            lvSubList.setVisibility(View.VISIBLE);
            tvGroup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_arrowup, 0, 0, 0);
        } else {
            lvSubList.setVisibility(View.GONE);
            tvGroup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_arrowdown, 0, 0, 0);
        }

        // 添加展开响应
        tvGroup.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v) {
                // The list's visibility is the only expansion state kept, so the header arrow and
                // the list stay in step without a separate flag.
                int visiablity = lvSubList.getVisibility();
                if (visiablity == View.GONE) {
                    lvSubList.setVisibility(View.VISIBLE);
                    tvGroup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_arrowup, 0, 0, 0);
                } else {
                    lvSubList.setVisibility(View.GONE);
                    tvGroup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_arrowdown, 0, 0, 0);
                }
            }
        });

        return layout;
    }

    @Override
    protected void initData() {
        // When no map was loaded, nothing is added to mContent, but the toolbar, statistics and
        // guide handling below still run.
        if (mMapFuncs != null) {
            // 只有一组，直接做为二级列表显示
            if (mMapFuncs.size() == 1) {
                // With exactly one group this loop runs once. The group name is not displayed, so
                // there is no header and the list goes straight into mContent.
                Set<Entry<String, BasicNameValuePair[]>> set = mMapFuncs.entrySet();

                for (Iterator<Entry<String, BasicNameValuePair[]>> itr = set.iterator(); itr.hasNext();) {
                    Entry<String, BasicNameValuePair[]> entry = itr.next();
                    final BasicNameValuePair[] lstFuncs = entry.getValue();
                    // 开始处理二级数据
                    View list = View.inflate(getContext(), R.layout.trade_list_sublist, null);
                    OptimizedListView lvSubList = (OptimizedListView) list.findViewById(R.id.item_lv_list);

                    lvSubList.setScroll(false);
                    final List<Map<String, String>> lstData = new ArrayList<Map<String, String>>();

                    for (int i = 0; i < lstFuncs.length; i++) {
                        Map<String, String> m = new HashMap<String, String>();
                        BasicNameValuePair pair = lstFuncs[i];
                        m.put("id", pair.getValue());
                        m.put("name", pair.getName());
                        lstData.add(m);
                    }
                    SimpleAdapter adapter = new SimpleAdapter(getContext(), lstData, R.layout.trade_list_sublist_listitem,
                            new String[] { "name" }, new int[] { R.id.item_tv_name });
                    lvSubList.setAdapter(adapter);

                    lvSubList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                            String funcId = lstData.get(index).get("id");
                            // Function id 21046 goes through showRiskDlg first and opens only
                            // after confirmation. This check exists only in the single-group path;
                            // addOneList opens every id directly.
                            if("21046".equals(funcId)){
                                showRiskDlg(funcId);
                            } else {
                                Bundle bundle = new Bundle();
                                if(Function.supportMultiAccount(funcId)){
                                    // Same login type rule as in addOneList: a passed-in type
                                    // wins, otherwise toolbar item 1 gives 2 and any other item
                                    // gives 1.
                                    if (mLoginType == 0) {
                                        if (mToolBar.getCurrentItem() == 1) {
                                            bundle.putInt("key_logintype", 2);
                                        } else {
                                            bundle.putInt("key_logintype", 1);
                                        }
                                    } else {
                                        bundle.putInt("key_logintype", mLoginType);
                                    }
                                }

                                FunctionFactory.getInstance().openFunction(getContext(), TradeListPage.this,
                                            funcId, bundle);
                            }


                        }
                    });
                    mContent.addView(list);
                }
            } else {
                Set<Entry<String, BasicNameValuePair[]>> set = mMapFuncs.entrySet();
                for (Iterator<Entry<String, BasicNameValuePair[]>> itr = set.iterator(); itr.hasNext();) {
                    Entry<String, BasicNameValuePair[]> entry = itr.next();
                    String groupName = entry.getKey();
                    final BasicNameValuePair[] lstFuncs = entry.getValue();
                    // 开始处理二级数据
                    LinearLayout layout = addOneList(groupName, lstFuncs, true);
                    mContent.addView(layout);
                }
            }
        }

        // A passed-in login type hides the toolbar, because both click handlers ignore the toolbar
        // whenever mLoginType is non-zero. Otherwise the toolbar appears only when
        // Function.needSwitchAccountType is true for this page.
        if(mLoginType != 0){
            mToolBar.setVisibility(View.GONE);
        } else if (Function.needSwitchAccountType(mFuncId)) {
            mToolBar.setVisibility(View.VISIBLE);
        } else {
            mToolBar.setVisibility(View.GONE);
        }

        // Records a CTrade event tagged with this page's function id each time initData runs.
        StatisticsUtils.onEventForFunction(getContext(),
                "CTrade", mFuncId);

        // 开通OTC引导，快融宝权限引导
        if ("20012".equals(mFuncId)) {
            // For 20012, the guide appears only when BusinessConfigUtils reports OTC support, and
            // its open link calls gotoBusiness with code 6.
            if (BusinessConfigUtils.isSupportOTC()) {
                mGuideArea.setVisibility(View.VISIBLE);
                TextView tvHint = (TextView) mGuideArea.findViewById(R.id.trade_tv_hint);
                tvHint.setText("还未开通OTC账户?");

                TextView tvOpen = (TextView) mGuideArea.findViewById(R.id.trade_tv_open);
                tvOpen.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 跳转到开通页面
                        BusinessConfigUtils.getInstance(getContext()).gotoBusiness("6", getContext());
                    }
                });

            } else {
                mGuideArea.setVisibility(View.GONE);
            }
        } else if ("20013".equals(mFuncId)) {
            // Same layout as the 20012 branch, but gated on pledge support and linking to business
            // code 9. Both branches fill the same hint and open views, so at most one guide shows.
            if (BusinessConfigUtils.isSupportPledge()) {
                mGuideArea.setVisibility(View.VISIBLE);
                TextView tvHint = (TextView) mGuideArea.findViewById(R.id.trade_tv_hint);
                tvHint.setText("还未开通快融宝权限?");

                TextView tvOpen = (TextView) mGuideArea.findViewById(R.id.trade_tv_open);
                tvOpen.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 跳转到开通页面
                        BusinessConfigUtils.getInstance(getContext()).gotoBusiness("9", getContext());
                    }
                });

            } else {
                mGuideArea.setVisibility(View.GONE);
            }
        } else {
            mGuideArea.setVisibility(View.GONE);
        }
    }

    @Override
    protected void receiveData(Bundle bundle) {
        // The superclass call comes first, and mFuncId is read only after it.
        super.receiveData(bundle);

        if (bundle != null) {
            // The function map is loaded only for a non-null bundle. key_logintype is optional;
            // when it is absent, mLoginType stays 0 and the toolbar decides the account type.
            mMapFuncs = loadFuncList(mFuncId);
            if(bundle.containsKey("key_logintype")){
                mLoginType = bundle.getInt("key_logintype");
            }
        }
    }


    /**
     * Confirmation dialog shown before opening the given function. It is not cancelable, so the
     * back key and outside taps do nothing and one of the two buttons must be pressed.
     */
    private void showRiskDlg(final String funcId){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("确认信息");
        builder.setMessage(R.string.txt_fund_risk);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int which) {
                // Opens the function without a bundle, so no login type is passed even for
                // multi-account functions.
                FunctionFactory.getInstance().openFunction(getContext(), TradeListPage.this, funcId);
            }
        });
        // Cancel only closes the dialog, which AlertDialog buttons do by default.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int which) {
                // do nothing
            }
        });
        AlertDialog dlg = builder.create();
        dlg.setCancelable(false);
        dlg.show();
    }

    @Override
    public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
        // Only item id 0 is handled, and it closes the page; other items are ignored.
        int itemId = menuitem.getItemId();
        if (itemId == 0) {
            finish();
        }

    }

    @Override
    protected void onPageBarMenuCreated(int barId, BarMenu menu) {
        // Item 1 is cast to a text item, and its text is set to the name of the function created
        // for mFuncId.
        BarMenuTextItem titleItem = (BarMenuTextItem) menu.getItemById(1);
        Function function = FunctionFactory.getInstance().createFunction(mFuncId);

        titleItem.getItemView().setText(function.getFuncName());
    }

}
