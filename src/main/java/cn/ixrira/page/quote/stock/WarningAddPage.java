/*
 * A page for setting alert conditions on one goods code: high price, low price, daily rise, daily
 * fall and turnover. receiveData stores the code. Each resume renders the goods fields and starts
 * the quote task, and every quote refresh requests a DynamicPackage whose response renders the
 * fields again. Three seek bars mirror their progress into the matching edit fields. The submit
 * menu item reads all five fields and shows a tip when none is filled in.
 */
package cn.ixrira.page.quote.stock;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.SeekBar;

import cn.ixrira.data.Goods;
import cn.ixrira.data.pkg.quote.DynamicPackage;
import cn.ixrira.data.pkg.quote.QuoteFrameHead;
import cn.ixrira.page.PageImpl;
import cn.ixrira.widget.SwitchButton;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.tangram.helper.DataRenderHelper;

import java.text.DecimalFormat;
import java.util.Map;

public class WarningAddPage extends PageImpl implements SeekBar.OnSeekBarChangeListener {

	//标的代码
	public static final String EXTRA_KEY_GOODSCODE = "key_goodscode";
	
	//当前标的
	private String mGoodsCode = null;
	
	//涨幅
	private SeekBar mSbZF;
	
	//跌幅
	private SeekBar mSbDF;
	
	//换手
	private SeekBar mSbHSL;
	
	//最高价
	private EditText mEdtHighPrice;
	
	//最低价
	private EditText mEdtLowPrice;
	
	//涨幅
	private EditText mEdtZF;
	
	//跌幅
	private EditText mEdtDF;
	
	//换手
	private EditText mEdtHSL;
	
	//一次 永久
	private SwitchButton mSbOneOrForEver;
	
	/**
	 * Formats progress divided by 100 with two decimals, so a progress of 300 becomes "3.00".
	 */
	private DecimalFormat mPriceFormater = new DecimalFormat("0.00");
	
	@Override
	protected void initPage() {
		mEdtHighPrice = (EditText)findViewById(R.id.warningadd_edt_highprice);
		mEdtLowPrice = (EditText)findViewById(R.id.warningadd_edt_lowprice);
		mEdtHSL = (EditText)findViewById(R.id.warningadd_edt_hsl);
		mEdtZF = (EditText)findViewById(R.id.warningadd_edt_zf);
		mEdtDF = (EditText)findViewById(R.id.warningadd_edt_df);
		
		mSbZF = (SeekBar)findViewById(R.id.warningadd_sb_zf);
		// The listener is set before setProgress so that the first change from the default value
		// also fills mEdtZF; mSbDF and mSbHSL follow the same order.
		mSbZF.setOnSeekBarChangeListener(this);
		mSbZF.setProgress(300);
		mSbDF = (SeekBar)findViewById(R.id.warningadd_sb_df);
		mSbDF.setOnSeekBarChangeListener(this);
		mSbDF.setProgress(300);
		
		mSbHSL = (SeekBar)findViewById(R.id.warningadd_sb_hsl);
		mSbHSL.setOnSeekBarChangeListener(this);
		mSbHSL.setProgress(500);
		
		mSbOneOrForEver = (SwitchButton)findViewById(R.id.warningadd_sb_oneorforever);
		mSbOneOrForEver.setTextOn("一次");
		mSbOneOrForEver.setTextOff("永久");
		// Checked shows the "一次" text and unchecked shows "永久", so the page starts on "一次".
		mSbOneOrForEver.setChecked(true);
	}

	@Override
	protected void initData() {
		
	}
	
	@Override
	protected void receiveData(Bundle data) {
		if (data != null) {
			if (data.containsKey(EXTRA_KEY_GOODSCODE)) {
				mGoodsCode = data.getString(EXTRA_KEY_GOODSCODE);
			}
		}
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Renders the cached goods at once, then starts the quote task so that refreshed data can
		// replace it.
		updateData();
		updateWarningData();
		startQuoteTask();
	}
	
	@Override
	protected void onQuoteRefresh() {
		requestData();
	}
	
	@Override
	public void requestData() {
		if (mGoodsCode != null) {
			requestDynamic(mGoodsCode);
		}
	}
	
	public void requestDynamic(String goodsCode) {
		// Asks for dynamic quote data for one code; onDataResponse redraws the page from the goods
		// manager and does not read the package's fields.
		DynamicPackage pkg = new DynamicPackage(new QuoteFrameHead((short)0));
		pkg.setGoodsCode(goodsCode);
		requestQuote(pkg, null);
	}
	
	private void updateWarningData() {
		
	}
	
	//添加或编辑预警
	private void requestAddOrEditWarning() {
		// An empty field becomes -1, which means unset. Text that is not a number makes
		// Float.parseFloat throw NumberFormatException.
		String strHighPrice = mEdtHighPrice.getText().toString();
		float highprice = -1;
		if (strHighPrice.length() > 0) {
			highprice = Float.parseFloat(strHighPrice);
		}
		String strLowPrice = mEdtLowPrice.getText().toString();
		float lowprice = -1;
		if (strLowPrice.length() > 0) {
			lowprice = Float.parseFloat(strLowPrice);
		}
		
		String strDayZF = mEdtZF.getText().toString();
		float dayZF = -1;
		if (strDayZF.length() > 0) {
			dayZF = Float.parseFloat(strDayZF);
		}
		
		String strDayDF = mEdtDF.getText().toString();
		float dayDF = -1;
		if (strDayDF.length() > 0) {
			dayDF = Float.parseFloat(strDayDF);
		}
		
		//当日换手率
		String strDayHSL = mEdtHSL.getText().toString();
		float dayHSL = -1;
		if (strDayHSL.length() > 0) {
			dayHSL = Float.parseFloat(strDayHSL);
		}
		
		// The check compares against -1 exactly, so an entered value of -1 also counts as unset.
		if (highprice == -1 && lowprice == -1 && dayZF == -1 &&
				dayDF == -1 && dayHSL == -1) {
			showTip("您尚未设置任何条件，请设置后再提交!");
		}
	}
	
	private void updateData() {
		// goods.toMap is called directly, so this needs the goods manager to return goods for
		// mGoodsCode.
		Goods goods = getGoodsManager().getGoods(mGoodsCode);
		DataRenderHelper renderHelper = new DataRenderHelper();
		Map<String,Object> valueMapper = goods.toMap();
		// Adds a "namecode" entry such as "Name(CODE)" for renderTo to place alongside the other
		// goods fields.
		valueMapper.put("namecode", goods.getGoodsName() + "(" + goods.getGoodsCode() + ")");
		renderHelper.renderTo(valueMapper, this);
	}
	
	@Override
	protected void onDataResponse(DataPackageImpl pkg) {
		if (pkg instanceof DynamicPackage) {
			updateData();
		}
	}
	
	private void onSubmit() {
		requestAddOrEditWarning();
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Menu item 0 closes the page and item 2 submits; any other id is ignored.
		if (itemId == 0) {
			finish();
		} else if (itemId == 2) {
			onSubmit();
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Called for both user drags and programmatic setProgress calls, so the edit fields always
		// show the bar's progress divided by 100.
		float tmpprogress = Float.valueOf(progress);
		String priceText = mPriceFormater.format(tmpprogress/100);
		if (seekBar == mSbZF) {
			mEdtZF.setText(priceText);
		} else if (seekBar == mSbDF) {
			mEdtDF.setText(priceText);
		} else if (seekBar == mSbHSL) {
			mEdtHSL.setText(priceText);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
