/*
 * Shows the current month's mobile and Wi-Fi data usage as two column charts, each with a monthly
 * total beneath it. initPage computes the range from the first of the month to today as integers
 * and wires up the chart layers. initData reads one stored traffic value per day for each network
 * from getDBHelper(), using keys made from the date integer plus "_mobile" or "_wifi", feeds those
 * values to the columns and sums them. After a confirmation, the menu can zero every stored value
 * in the range, and both Y axes format their labels through onFormatData.
 */
package cn.ixrira.page.settings;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import cn.ixrira.page.PageImpl;
import cn.ixrira.utils.DataUtils;
import cn.ixrira.utils.DateUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.ColumnarLayer;
import com.gallenia.libs.chart.layers.YAxisLayer;
import com.gallenia.libs.utils.MetricsUtils;

import java.util.Calendar;

public class TrafficPage extends PageImpl implements
		YAxisLayer.OnFormatDataListener {

	private ChartView mCvMobile = null;
	private YAxisLayer mMobileAxis = null;
	private ColumnarLayer mMobileColumnar = null;

	private ChartView mCvWifi = null;
	private YAxisLayer mWifiAxis = null;
	private ColumnarLayer mWifiColumnar = null;

	/**
	 * Running sums for the month, rebuilt from zero on each initData and reset by resetTraffic.
	 */
	private long mTotalMobile = 0;
	private long mTotalWifi = 0;

	private TextView mTvTotalMobile = null;
	private TextView mTvTotalWifi = null;

	/**
	 * The first day of the month and today as integers parsed from FORMATTER_DATE output; initData
	 * uses every integer between them as a key prefix.
	 */
	private int mStartDate = 0;
	private int mEndDate = 0;
	private TextView mTvSection = null;

	private TextView mTvMobileName = null;
	private TextView mTvWifiName = null;

	@Override
	protected void initPage() {
		// One Calendar is read twice, first at today for the end of the range and then moved to
		// day 1 for the start, so both ends come from the same instant.
		Calendar c = Calendar.getInstance();
		String endDate = DateUtils.FORMATTER_DATE_CN.format(c.getTime());
		String strEnd = DateUtils.FORMATTER_DATE.format(c.getTime());

		c.set(Calendar.DAY_OF_MONTH, 1);
		String startDate = DateUtils.FORMATTER_DATE_CN.format(c.getTime());
		String strStart = DateUtils.FORMATTER_DATE.format(c.getTime());

		mStartDate = Integer.parseInt(strStart);
		mEndDate = Integer.parseInt(strEnd);

		mTvSection = (TextView) findViewById(R.id.traffic_tv_section);
		if (mTvSection != null) {
			mTvSection.setText(new StringBuilder().append(startDate).append("-")
					.append(endDate).toString());
		}

		// Allows up to 31 columns of 5 dp each, one per day of any month.
		int columnWidth = MetricsUtils.dip2px(getContext(), 5.0F);

		mCvMobile = (ChartView) findViewById(R.id.traffic_cv_mobile);
		mMobileColumnar = (ColumnarLayer) mCvMobile
				.getLayerByTag("trendLayer");
		mMobileColumnar.setMaxCount(31);
		mMobileColumnar.setColumnWidth(columnWidth);
		mMobileAxis = (YAxisLayer) mCvMobile
				.getLayerByTag("yaxis");
		mMobileAxis.setOnFormatDataListener(this);

		mCvWifi = (ChartView) findViewById(R.id.traffic_cv_wifi);
		mWifiColumnar = (ColumnarLayer) mCvWifi
				.getLayerByTag("trendLayer");
		mWifiColumnar.setMaxCount(31);
		mWifiColumnar.setColumnWidth(columnWidth);
		mWifiAxis = (YAxisLayer) mCvWifi
				.getLayerByTag("yaxis");
		mWifiAxis.setOnFormatDataListener(this);

		// Both totals use the same child id inside different containers, so each is looked up
		// within its own container.
		mTvTotalMobile = (TextView) findViewById(R.id.traffic_ll_mobiletotal)
				.findViewById(R.id.traffic_tv_total);
		mTvTotalWifi = (TextView) findViewById(R.id.traffic_ll_wifitotal)
				.findViewById(R.id.traffic_tv_total);

		mTvMobileName = (TextView) findViewById(R.id.traffic_ll_mobilename)
				.findViewById(R.id.item_tv_name);
		mTvMobileName.setText("移动数据流量(2G/3G/4G)");
		mTvWifiName = (TextView) findViewById(R.id.traffic_ll_wifiname)
				.findViewById(R.id.item_tv_name);
		mTvWifiName.setText("无线局域网流量(wifi)");

	}

	@Override
	protected void initData() {

		mTotalMobile = 0;
		// A day with no stored value reads as 0 and still adds a column, so every day in the range
		// gets a column.
		for (int i = mStartDate; i <= mEndDate; i++) {
			long len = getDBHelper().getLong(new StringBuilder().append(i)
					.append("_mobile").toString(), 0L);
			mTotalMobile += len;
			mMobileColumnar.addValue(new ColumnarLayer.ColumnarAtom(len));
		}
		mTvTotalMobile.setText("本月累计消耗:"
				+ DataUtils.formatTraffic(mTotalMobile));

		// Recomputes the column range before the chart relayouts; postInvalidate only schedules
		// the redraw.
		mMobileColumnar.calMinAndMaxValue();
		mCvMobile.forceAdjustLayers();
		mCvMobile.postInvalidate();

		mTotalWifi = 0;
		for (int i = mStartDate; i <= mEndDate; i++) {
			long len = getDBHelper().getLong(new StringBuilder().append(i)
					.append("_wifi").toString(), 0L);
			mTotalWifi += len;
			mWifiColumnar.addValue(new ColumnarLayer.ColumnarAtom(len));
		}
		mTvTotalWifi
				.setText("本月累计消耗:" + DataUtils.formatTraffic(mTotalWifi));

		mWifiColumnar.calMinAndMaxValue();
		mCvWifi.forceAdjustLayers();
		mCvWifi.postInvalidate();

	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
	}

	private void resetTraffic() {
		// Rebuilds the range on its own, taking the end from DateUtils.getCurrentDate, and zeroes
		// both keys for each day so that later reads return 0.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		String strStart = DateUtils.FORMATTER_DATE.format(c.getTime());
		String strEnd = DateUtils.getCurrentDate();

		int startDate = Integer.parseInt(strStart);
		int endDate = Integer.parseInt(strEnd);
		for (int i = startDate; i <= endDate; i++) {
			getDBHelper().setLong(new StringBuilder().append(i).append("_wifi")
					.toString(), 0L);
			getDBHelper().setLong(new StringBuilder().append(i)
					.append("_mobile").toString(), 0L);
		}

		// Clears the columns and pins each axis range to zero, so the charts draw empty until data
		// is loaded again.
		mMobileColumnar.clear();
		mMobileAxis.setMaxValue(0.0F);
		mMobileAxis.setMinValue(0.0F);
		mTotalMobile = 0;
		mCvMobile.forceAdjustLayers();
		mCvMobile.postInvalidate();

		mWifiColumnar.clear();
		mWifiAxis.setMaxValue(0.0F);
		mWifiAxis.setMinValue(0.0F);
		mTotalWifi = 0;
		mCvWifi.forceAdjustLayers();
		mCvWifi.postInvalidate();

		mTvTotalWifi
				.setText("本月累计消耗:" + DataUtils.formatTraffic(mTotalWifi));
		mTvTotalMobile.setText("本月累计消耗:"
				+ DataUtils.formatTraffic(mTotalMobile));
	}

	@Override
	public void onPageBarMenuItemSelected(int id, BarMenuItem menuitem) {
		int menuid = menuitem.getItemId();

		if (menuid == 0) {
			this.finish();

		} else if (menuitem.getItemId() == 2) {
			// resetTraffic runs only from the confirm callback, after the user agrees.
			showConfirm("温馨提示",
					"所有流量统计数据将被清空，且无法找回。确定要清空吗？", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resetTraffic();
						}
					});
		}
	}

	@Override
	public void onChangeTheme(int theme) {
		// Only the axes and the section names follow the theme color; both charts are then redrawn
		// to apply it.
		mMobileAxis.setColor(mTextColor);
		mWifiAxis.setColor(mTextColor);
		mTvMobileName.setTextColor(mTextColor);
		mTvWifiName.setTextColor(mTextColor);

		mCvMobile.postInvalidate();
		mCvWifi.postInvalidate();
	}

	@Override
	public String onFormatData(Paint p, float val) {
		// Both Y axes call this to turn a raw value into a label, using the same formatter as the
		// monthly totals.
		return DataUtils.formatTraffic(val);
	}

}
