/*
 * Builds a JSON trade request from whatever a proxy writes into a fresh TradeDataHelper, then
 * parses the JSON reply into a second TradeDataHelper and hands it back to the same proxy.
 * mRequestHelper is the shared state between the two steps: the reply inherits its start position,
 * so writeReqJsonData must run before readRecJsonData for that to carry over. With no proxy set,
 * no helper is built, the request carries only begin_pos_str "0", and a reply is parsed just far
 * enough to set mMsg and mCode. The two error paths also give the proxy a helper, but an empty
 * one.
 */
package cn.ixrira.data.pkg.trade;

import cn.ixrira.data.NameValueGroup;

import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.pkg.DataHeadImpl;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonPackage extends TradePackageImpl {

    /**
     * When null, no helper is created on either side and no proxy callback fires.
     */
    private IPackageProxy mProxy = null;
    /**
     * Set only by writeReqJsonData; readRecJsonData reads it later to copy the start position.
     */
    private TradeDataHelper mRequestHelper = null;
    private TradeDataHelper mResponseHelper = null;

    public CommonPackage(DataHeadImpl head) {
        super(head);
    }

    /**
     * The proxy fills the helper in onSend. The head array is built first because toDataArray
     * needs it to build the data rows. Under org.json, putting a null value removes the key, so
     * with no proxy "head" and "data" are left out.
     */
    @Override
    public void writeReqJsonData(JSONObject jsObj) {

        JSONArray headArr = null;
        JSONArray dataArr = null;
        int start_pos = 0;

        if (mProxy != null) {
            mRequestHelper = TradeDataHelper.create();
            mProxy.onSend(mRequestHelper);
            headArr = mRequestHelper.toHeadArray();
            dataArr = mRequestHelper.toDataArray(headArr);
            start_pos = mRequestHelper.getStartPosition();
        }

        // A JSONException is only printed, so the request goes out with whatever keys were already
        // put.
        try {
            jsObj.put("head", headArr);
            jsObj.put("data", dataArr);
            jsObj.put("begin_pos_str", String.valueOf(start_pos));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Tracer.V("ZYL", "请求json:" + jsObj.toString());
    }

    /**
     * "msg", "code", "isleft" and "funcid" are required, because a missing key makes getString
     * throw and the method returns false. A non-numeric "code" throws NumberFormatException, which
     * is not caught here. Returns true on any parsed reply, whatever the code, even with no proxy.
     */
    @Override
    public boolean readRecJsonData(String jsonData) {
        Tracer.V("ZYL", "返回:" + jsonData);
        try {
            JSONObject jsObj = new JSONObject(jsonData);
            mMsg = jsObj.getString("msg");
            mCode = Integer.parseInt(jsObj.getString("code"));

            JSONArray headArr = null;
            if (jsObj.has("head")) {
                headArr = jsObj.getJSONArray("head");
            }

            JSONArray dataArr = null;
            if (jsObj.has("data")) {
                dataArr = jsObj.getJSONArray("data");
            }

            String strLeft = jsObj.getString("isleft");
            String strFuncId = jsObj.getString("funcid");

            if (mProxy != null) {
                // Parsed only when a proxy is set, so bad numbers here matter only then. For
                // example, "0" gives left > 0 as false.
                int left = Integer.parseInt(strLeft);
                int funcid = Integer.parseInt(strFuncId);

                mResponseHelper = TradeDataHelper.parseFrom(headArr, dataArr, left > 0);
                mResponseHelper.setFuncId(funcid);

                //解析总行数字段
                if (jsObj.has("rows")) {
                    // If "rows" is present but not a number, e.g. "abc", the total count becomes
                    // 0. If it is absent, the total count is not set at all.
                    String strRows = jsObj.getString("rows");
                    int rows = 0;
                    try {
                        rows = Integer.parseInt(strRows);
                    } catch (Exception e) {
                        rows = 0;
                    }
                    mResponseHelper.setTotalCount(rows);
                }

                //解析共用字段
                if (jsObj.has("visible")) {
                    // Entries are separated by '|' and written desc*val, and each one is stored
                    // with val as the name. For example, "A*1|B*2" gives ("1","A") and ("2","B").
                    // split drops a trailing empty part, so "A*" has one part and is skipped.
                    // Extra parts after the second are ignored.
                    String strVisible = jsObj.getString("visible");
                    if (strVisible.length() > 0) {

                        String[] arrVisible = strVisible.split("\\|");
                        if (arrVisible != null) {
                            for (int i = 0; i < arrVisible.length; i++) {
                                String sv = arrVisible[i];

                                String[] ts = sv.split("\\*");
                                if (ts == null || ts.length < 2) {
                                    continue;
                                } else {
                                    String val = ts[1];
                                    String desc = ts[0];
                                    mResponseHelper.addKVPair(new BasicNameValuePair(val, desc));
                                }
                            }
                        }
                    }
                }

                //解析组合字段
                if (jsObj.has("visible_merge")) {
                    String strVisibleMerge = jsObj.getString("visible_merge");
                    if (strVisibleMerge.length() > 0) {

                        // Consecutive entries are paired into one NameValueGroup, which is added
                        // to the helper as soon as it is created. For example, "A*1|B*2|C*3" gives
                        // {("1","A"),("2","B")} and {("3","C"), null}, so an odd count leaves the
                        // last group with only mPair1.
                        String[] group_arr = strVisibleMerge.split("\\|");
                        if (group_arr != null) {

                            NameValueGroup vg = null;
                            for (int i = 0; i < group_arr.length; i++) {

                                String sv = group_arr[i];

                                String[] ts = sv.split("\\*");
                                // Unlike "visible", an entry with no '*' is kept, and its val is
                                // empty. For example, "D" becomes ("", "D").
                                if (ts != null && ts.length == 1) {
                                    ts = new String[] { ts[0], "" };
                                }

                                if (ts == null || ts.length < 2) {
                                    continue;
                                } else {

                                    String val = ts[1];
                                    String desc = ts[0];

                                    if (vg == null) {
                                        vg = new NameValueGroup();
                                        mResponseHelper.addKVGroup(vg);
                                    }

                                    if (vg.mPair1 == null) {
                                        vg.mPair1 = new BasicNameValuePair(val, desc);
                                    } else if (vg.mPair2 == null) {
                                        vg.mPair2 = new BasicNameValuePair(val, desc);
                                        // Clearing vg makes the next entry start a new group.
                                        vg = null;
                                    }
                                }
                            }
                        }
                    }
                }

                if (mRequestHelper != null) { //从外部请求中，如果设置了起始位置，就定位
                    mResponseHelper.setStartPosition(mRequestHelper.getStartPosition());
                }

                // mCode and mMsg are the values just parsed above. The response code and message
                // come from the superclass.
                mResponseHelper.setResultCode(mCode);
                mResponseHelper.setResultMsg(mMsg);
                mResponseHelper.setResponseCode(getResponseCode());
                mResponseHelper.setResponseMsg(getResponseMsg());
                // The func id handed to the proxy is the one parsed from the reply's funcid field.
                mResponseHelper.setFuncId(funcid);

                // The proxy is called only after every field of the helper has been set.
                mProxy.onReceive(mResponseHelper);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean readRecDataError(byte[] byData, int nBegin, int nLen) {
        // The superclass handles the error first. Its return value is passed through unchanged.
        boolean ret = super.readRecDataError(byData, nBegin, nLen);

        if (mProxy != null) {
            TradeDataHelper resp = TradeDataHelper.parseFrom(null, null, false);

            resp.setResultCode(mCode);
            resp.setResultMsg(mMsg);
            resp.setResponseCode(getResponseCode());
            resp.setResponseMsg(getResponseMsg());
            // The func id is filled with mCode, not a parsed funcid.
            resp.setFuncId(mCode);

            mProxy.onReceive(resp);
        }

        return ret;
    }

    @Override
    public boolean readRecJsonDataError(String jsonData) {
        // Same flow as the binary error path, except that mExtendData is also copied onto the
        // helper.
        boolean ret = super.readRecJsonDataError(jsonData);

        if (mProxy != null) {
            TradeDataHelper resp = TradeDataHelper.parseFrom(null, null, false);

            resp.setResultCode(mCode);
            resp.setResultMsg(mMsg);
            resp.setResponseCode(getResponseCode());
            resp.setResponseMsg(getResponseMsg());
            resp.setExtendData(mExtendData);//需要传递扩展信息
            resp.setFuncId(mCode);

            mProxy.onReceive(resp);
        }

        return ret;
    }

    /**
     * Must be set before writeReqJsonData for onSend to run. If it is set later, onReceive still
     * fires, but no start position is copied.
     */
    public void setProxy(IPackageProxy proxy) {
        mProxy = proxy;
    }

    public IPackageProxy getProxy() {
        return mProxy;
    }
}
