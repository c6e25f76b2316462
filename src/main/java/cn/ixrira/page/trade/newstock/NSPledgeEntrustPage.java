/*
 * Loads the user's pledgeable positions and renders each as an editable row under a financing
 * hint. Each resume calls requestData, which sends trade request 4413 through the shared
 * TradeManager. Its reply handler checks the response code and then the result code before
 * rebuilding the row container. addOneLine builds each row and fills a ViewHolder with that row's
 * record and widgets. The amount fields take input only from a numeric keyboard that is created in
 * initData.
 */
package cn.ixrira.page.trade.newstock;

import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.helper.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NSPledgeEntrustPage extends TradeImpl {

    /**
     * Button in the page layout whose click listener is attached in initPage.
     */
    private Button mBtnOnePledge = null;
    /**
     * Container that gets one inflated row per returned record; each non-empty reply clears it and
     * fills it again.
     */
    private LinearLayout mContent = null;
    private KeyboardHelper mKeyboardHelper = null;
    /**
     * Holder list that is emptied on each non-empty reply before the rows are rebuilt.
     */
    private List<ViewHolder> mLstViewHolders = new ArrayList<ViewHolder>();
    private TextView mTvHint = null;

    @Override
    protected void initPage() {
        mContent = (LinearLayout)findViewById(R.id.nspledgeentrust_ll_content);

        mBtnOnePledge = (Button)findViewById(R.id.nspledgeentrust_btn_onepledge);
        mBtnOnePledge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });

        // updateHint writes into this view, so it has to be looked up here before initData runs.
        mTvHint = (TextView)findViewById(R.id.nspledgeentrust_tv_hint);
    }

    @Override
    protected void initData() {
        // One helper serves every row; each amount field asks it to show the numeric layout when
        // touched.
        mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
        mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
        mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
            @Override
            public void onShift() {
            }

            @Override
            public void onDone() {
            }

            @Override
            public void onChange() {
            }
        });

        // Relies on mTvHint from initPage, so initPage has to run before initData.
        updateHint();
    }

    @Override
    protected void onPageResume() {
        super.onPageResume();
        // Fetches again on every resume so the rows follow the current holdings instead of the
        // data from the last visit.
        requestData();
    }

    @Override
    public void requestData() {
        // Starts at 0 and passes no network helper, so the proxy is built with a null helper.
        requestPosition(0, null);
    }

    private void requestPosition(int nStartNum, AbstractNetworkHelper networkHelper) {

        TradeManager mgr = TradeManager.getInstance(getContext());

        // Request type 4413 goes out through the app-wide TradeManager; the callbacks below run
        // the request's lifecycle.
        mgr.sendData((short) 4413, new PackageProxyImpl(networkHelper) {

            @Override
            public void onSend(TradeDataHelper data) {

                //填充请求数据

                data.set("product_no", "");   //产品编码	Y
                data.set("sec_code", "");    //证券代码	N


            }

            @Override
            public void onReceive(TradeDataHelper data) {
                // The base handling runs first, before this page inspects the reply.
                super.onReceive(data);

                //获取响应数据

                int nResult = data.getResponseCode();
                String strMsg = data.getResponseMsg();
                // Validation has two stages: any nonzero response code, and after it any nonzero
                // result code, shows the server message and returns with the current rows left in
                // place.
                if (nResult != 0) {
                    showTip(strMsg);
                    return;
                }

                nResult = data.getResultCode();
                strMsg = data.getResultMsg();
                if (nResult != 0) {
                    showTip(strMsg);
                    return;
                }

                int nRowNum = data.getRowCount();
                // With zero rows only a tip is shown, so rows from an earlier successful load stay
                // visible.
                if(nRowNum > 0){

                    // Clears the old rows first so a reload on resume does not add the same
                    // positions twice.
                    mContent.removeAllViews();
                    mContent.removeAllViewsInLayout();

                    mLstViewHolders.clear();

                    // 添加具体内容

                    for(int i=0;i<nRowNum;i++){

                        ViewHolder viewHolder = new ViewHolder();

                        // Row i of the reply, mapping field names such as sec_name and current_amt
                        // to their values.
                        Map<String, Object> mapData_i = data.getData().get(i);

                        View contentLine = addOneLine(mapData_i, viewHolder);

                        mContent.addView(contentLine);
                    }
                }else{
                    //空数据
                    showTip("没有可质押持仓!");
                }
            }

            @Override
            public void onRequestStart() {
                super.onRequestStart();

                // The progress indicator stays up from request start until onRequestFinish
                // dismisses it.
                showProgress();
            }

            @Override
            public void onRequestFinish() {
                super.onRequestFinish();

                dismissProgress();
            }
        });
    }

    /**
     * Inflates one list item, fills the checkbox label from sec_name and the quantity text from
     * current_amt, and records the map and the widgets in the holder. Both values are cast to
     * String, so a non-string value throws ClassCastException.
     */
    public View addOneLine(final Map<String, Object> map, final ViewHolder viewHolder) {

        viewHolder.mMap = map;

        String strGoodsName = (String)map.get("sec_name");//证券名称
        String strEnableAmt = (String)map.get("current_amt");//当前数量

        View view = View.inflate(getContext(), R.layout.trade_nspledgeentrust_listitem, null);

        viewHolder.mCbGoodsName = (CheckBox)view.findViewById(R.id.item_cb_goodsname);
        final TextView tvEnableAmt = (TextView) view.findViewById(R.id.item_tv_enableamt);

        viewHolder.mCbGoodsName.setText(strGoodsName);
        tvEnableAmt.setText(strEnableAmt);

        // 点击整行时切换选中状态
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A tap anywhere on the row flips the checkbox, so the user does not have to hit
                // the box itself.
                viewHolder.mCbGoodsName.setChecked(!viewHolder.mCbGoodsName.isChecked());
            }
        });

        viewHolder.mEdtAmount = (EditText) view.findViewById(R.id.item_edt_amount);
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p1, int p2, int p3,
                                      int p4) {
            }
            @Override
            public void beforeTextChanged(CharSequence p1, int p2,
                                          int p3, int p4) {
            }
            @Override
            public void afterTextChanged(Editable p1) {
            }
        };
        viewHolder.mEdtAmount.addTextChangedListener(watcher);
        // Returning true consumes the touch, so the EditText's own touch handling is skipped and
        // the numeric keyboard becomes the input path.
        viewHolder.mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                //显示键盘
                mKeyboardHelper.showKeyboard(viewHolder.mEdtAmount, R.xml.keyboard_number);

                return true;
            }
        });

        // Looked up and stored in the holder but not written in this method, so it shows what the
        // layout defines.
        viewHolder.mTvMoney = (TextView) view.findViewById(R.id.item_tv_money);

        return view;
    }

    /**
     * Both amounts start at 0, and string concatenation of a double prints them as "0.0".
     * Html.fromHtml turns the font tags into red spans.
     */
    private void updateHint(){

        double dMoneyCdbEd = 0;//已融资金额
        double dMoneyCdbMqEd = 0;//可融资金额

        String strHint = "已融资金额<font color=red>"
                +dMoneyCdbEd+"</font>元,可融资金额<font color=red>"+dMoneyCdbMqEd
                +"</font>元。如您满额融资则需要将所有持仓股票进行质押，"
                +"在还款之前，不能卖出持仓股票，请您注意风险！";

        mTvHint.setText(Html.fromHtml(strHint));
    }

    @Override
    public void onPageBarMenuItemSelected(int id, BarMenuItem menuitem) {
        int nBtnId = menuitem.getItemId();

        // Menu item id 0 closes the page; any other id is ignored.
        if (nBtnId == 0) {
            finish();
        }
    }

    /**
     * Refers to one row's widgets and its source record, so that the row can be read back later
     * without searching the view tree.
     */
    class ViewHolder {
        CheckBox mCbGoodsName = null;
        EditText mEdtAmount = null;
        TextView mTvMoney = null;

        Map<String, Object> mMap = null;
    }
}
