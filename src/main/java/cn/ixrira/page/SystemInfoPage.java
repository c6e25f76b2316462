/*
 * Builds one multi-line text about the app build, server addresses, quote refresh intervals and
 * device details, and shows it in a single TextView. Each entry is a label line followed by its
 * value, and the inner-test entry appears only in debug builds.
 */
package cn.ixrira.page;

import android.text.format.Formatter;
import android.widget.TextView;

import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.ServerInfo;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;

public class SystemInfoPage extends PageImpl {

	// Typed into the search box, this opens the system info page
	public static final String KEY = "24680";
	private TextView mTvDeviceInfo = null;

	@Override
	protected void initPage() {
		mTvDeviceInfo = (TextView) findViewById(R.id.systeminfo_tv_deviceinfo);
	}

	@Override
	protected void initData() {
		// Every value follows its label on a new line, so the view shows alternating label and
		// value lines.
		StringBuffer buffer = new StringBuffer();
		ConfigInfo config = ConfigInfo.getInstance();
		buffer.append("程序版本号\n").append(ConfigInfo.getVersionName()).append("\n");
		buffer.append("程序版本序号\n").append(ConfigInfo.getVersionCode()).append("\n");
		buffer.append("是否是测试版本\n").append(ConfigInfo.DEBUG);
		// The inner-test line is added only when DEBUG is true.
		if (ConfigInfo.DEBUG) {
			buffer.append("\n是否是内部测试版本\n").append(ConfigInfo.INNERTEST);
		}
		buffer.append("\n行情地址\n").append(ServerInfo.SITE_QUOTE.mSiteAddress);
		buffer.append("\n行情真实IP地址\n").append(ServerInfo.SITE_QUOTE.getRealIpAddress());
		buffer.append("\n交易地址\n").append(ServerInfo.SITE_TRADE.mSiteAddress);
		buffer.append("\n短信验证地址\n").append(ServerInfo.SITE_SMS.mSiteAddress);
		buffer.append("\n自选股地址\n").append(ServerInfo.SITE_ZXG.mSiteAddress);
		// Both refresh intervals are shown with a seconds unit appended to the configured value.
		buffer.append("\n个股刷新时间\n").append(QuoteConfig.G_REFRESHTIME_MINUTE + "秒");
		buffer.append("\n列表刷新时间\n").append(QuoteConfig.G_REFRESHTIME_RANK + "秒");
		buffer.append("\n系统版本号\n").append(config.getSysVersion());
		buffer.append("\nSDK版本号\n").append(config.getSDK());
		buffer.append("\n机型\n").append(config.getModel());
		buffer.append("\n设备号\n").append(config.getDeviceId());
		buffer.append("\n市场渠道号\n").append(config.getAppChannel());
		buffer.append("\n网络类型\n").append(config.getNetworkTypeName());
		buffer.append("\nMac地址\n").append(config.getMacAddress());
		// Formatter.formatIpAddress turns the integer address into dotted form.
		buffer.append("\nIP地址\n").append(Formatter.formatIpAddress(config.getIpAddress()));
		buffer.append("\n手机信息\n").append(config.getPhoneInfo());
		mTvDeviceInfo.setText(buffer.toString());
		mTvDeviceInfo.setTextColor(mTextColor);
	}

	@Override
	public void onPageBarMenuItemSelected(int barid, BarMenuItem menuItem) {
		int menuid = menuItem.getItemId();
		// Menu item 0 closes the page.
		if (menuid == 0) {
			finish();
		}
	}

}
