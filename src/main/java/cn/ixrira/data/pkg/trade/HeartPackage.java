/*
 * A heartbeat package with nothing to send in either binary or JSON form. It accepts any reply as
 * a success by returning true without reading it, so a reply can never fail to parse here.
 */
package cn.ixrira.data.pkg.trade;

import com.gallenia.libs.network.pkg.DataHeadImpl;
import com.gallenia.libs.network.pkg.ExDataOutputStream;

import org.json.JSONObject;

public class HeartPackage extends TradePackageImpl {

    public HeartPackage(DataHeadImpl dh) {
        super(dh);
    }

    @Override
    public boolean readRecData(byte[] byData, int offset, int length) {
        return true;
    }

    @Override
    public void writeReqData(ExDataOutputStream dos) {

    }

    @Override
    public void writeReqJsonData(JSONObject jsObj) {

    }

    @Override
    public boolean readRecJsonData(String jsonData) {
        return true;
    }
}
