package cn.ixrira.data;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import cn.ixrira.SecurityHome;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.trade.BankBalancePage;
import cn.ixrira.page.trade.TradeLoginPage;
import cn.ixrira.page.trade.TradeRegistPage;
import cn.ixrira.page.trade.TransferInPage;
import cn.ixrira.page.trade.TransferOutPage;
import cn.ixrira.utils.AES;
import cn.ixrira.utils.BusinessConfigUtils;

import com.android.haitong.R;
import com.gallenia.libs.db.GlobalDBHelper;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageContext;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能工厂
 */
public class FunctionFactory {
	
	private static FunctionFactory mInstance = null;
	
	private Map<String , Function> mMapFunctions = new HashMap<String , Function>();
	
	private FunctionFactory() {
		
	}
	
	public static FunctionFactory getInstance(){
		if(mInstance == null){
			mInstance = new FunctionFactory();
		}
		
		return mInstance;
	}
	
	/**
	 * 创建一个功能
	 */
	public Function createFunction(String funcId){
		Function function = null;
		
		if(mMapFunctions.containsKey(funcId)){
			function = mMapFunctions.get(funcId);
		}
		else{
			function = new Function(funcId);
			mMapFunctions.put(funcId, function);
		}
		
		return function;
	}
	
	/**
	 * 获取页面内容
	 */
	public PageIntent getPageIntent(Context context , PageContext pageContext , String funcId ,Bundle parameters){
		Function function = createFunction(funcId);
		return getPageIntent(context, pageContext, function, parameters);
	}
	
	
	/**
	 * 获取页面内容
	 */
	public PageIntent getPageIntent(Context context , PageContext pageContext , Function function , Bundle parameters){
		PageIntent pageIntent = null;
		
		String funcId = function.getFuncId();
		
		if(parameters == null){
			parameters = new Bundle();
		}
		
		parameters.putString("key_funcid", funcId);
		
		if(function.isBS()){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.page_webbrowser));
			parameters.putString("key_url", function.getFuncLinkUrl());
			parameters.putString("key_title", function.getFuncName());
		}
		else if("10005".equals(funcId)){
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.page_main));
			parameters.putInt("key_id", 3);
			pageIntent.setFlags(2);
		}
		else if("30003".equals(funcId)){
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.page_message));
			parameters.putInt("key_group", 1);
		}
		else if("30004".equals(funcId)){
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.page_settings));
		}
		else if("30001".equals(funcId)){
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_totalassets));
		}
		else if("10001".equals(funcId)){
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.page_main));
			parameters.putInt("key_id", 1);
			parameters.putInt("key_quote_type", 0);
			pageIntent.setFlags(2);
		}
		else if("10002".equals(funcId)){
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.page_main));
			parameters.putInt("key_id", 1);
			parameters.putInt("key_quote_type", 1);
			pageIntent.setFlags(2);
		}
		else if("10003".equals(funcId)){
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.page_main));
			parameters.putInt("key_id", 1);
			parameters.putInt("key_quote_type", 4);
			pageIntent.setFlags(2);
		}
		else if("10004".equals(funcId)){
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.page_main));
			parameters.putInt("key_id", 1);
			parameters.putInt("key_quote_type", 5);
			pageIntent.setFlags(2);
		}
		else if("10007".equals(funcId)){
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.page_rank));
			parameters.putInt("key_market_type", 207);
			parameters.putInt("key_sort_type", 0);
			parameters.putInt("key_rank_type", 1);
		}
		else if("10010".equals(funcId)){
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.page_rank));
			parameters.putInt("key_market_type", 15);
			parameters.putInt("key_sort_type", 0);
			parameters.putInt("key_rank_type", 1);
		}
		else if("20001".equals(funcId)){//普通委托
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_list));
		}
		else if("20002".equals(funcId)){//融资融券委托
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_list));
		}
		else if("20007".equals(funcId)){//转债委托
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_list));
		}
		else if("20009".equals(funcId)){//期权
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_list));
		}
		else if("20010".equals(funcId)){//预约申购
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_list));
		}
		else if("20016".equals(funcId)){//三板交易
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_list));
		}
		else if("20003".equals(funcId)){//基金交易
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_ofhome));
		}
		else if("20004".equals(funcId)){//银证转帐
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_bbhome));
		}
		else if("21032".equals(funcId)){
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_nsentrust));
		}
		else if("21046".equals(funcId)){//基金开户
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_ofcompanylist));
			parameters.putBoolean("key_is_open", true);
		}
		else if("21006".equals(funcId)){//基金申购
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_ofentrust));
		}
		else if("21007".equals(funcId)){//基金认购
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_ofentrust));
		}
		else if("21008".equals(funcId)){//基金赎回
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_ofredeem));
		}
		else if("21001".equals(funcId) || "21002".equals(funcId)){//委托买卖
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_commonentrust));
		}
		else if("21088".equals(funcId) || "21089".equals(funcId)){//港股通委托
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_hgtentrust));
		}
		else if("21009".equals(funcId) || "21010".equals(funcId)){//信用交易
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtdbpentrust));
		}
		else if("21011".equals(funcId)){//融资买入
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtrzentrust));
		}
		else if("21012".equals(funcId)){//融券卖出
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtrqentrust));
		}
		else if("21013".equals(funcId) || "21014".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mthkhq));
		}
		else if("21015".equals(funcId)){//卖券还款
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtstockpay));
		}
		else if("21016".equals(funcId)){//直接还款
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtcashpay));
		}
		else if("21004".equals(funcId)){//资金股份
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_assets));
		}
		else if("21091".equals(funcId)){//港股通资金股份
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_hgtassets));
		}
		else if("21005".equals(funcId) || "21048".equals(funcId) || "21021".equals(funcId)
				|| "21049".equals(funcId) || "21050".equals(funcId) || "21051".equals(funcId)
				|| "21039".equals(funcId) || "21047".equals(funcId) || "21033".equals(funcId)
				|| "21034".equals(funcId) || "21035".equals(funcId) || "21025".equals(funcId)
				|| "21030".equals(funcId) || "21031".equals(funcId) 
				|| "21058".equals(funcId) || "21059".equals(funcId) || "21060".equals(funcId)
				|| "21061".equals(funcId) || "21062".equals(funcId) || "21063".equals(funcId)
				|| "21077".equals(funcId) || "21078".equals(funcId) || "21067".equals(funcId)
				|| "21068".equals(funcId) || "21076".equals(funcId) || "21094".equals(funcId)
				|| "21095".equals(funcId) || "21096".equals(funcId) || "21087".equals(funcId)
				|| "21086".equals(funcId) || "21085".equals(funcId) 
				|| "21020".equals(funcId) || "21022".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_recordslist));
		}
		else if("21027".equals(funcId)){//账户管理
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_accountlist));
		}
		else if("21052".equals(funcId)){//授权申请
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_warrant));
		}
		else if("21053".equals(funcId)){//修改密码
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_changepwd));
		}
		else if("21054".equals(funcId)){//修改通讯密码
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_changepwd));
		}
		else if("21055".equals(funcId)){//找回密码
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_changepwd));
		}
		else if("21056".equals(funcId)){//银证-费率查询
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_bbproduct));
		}
		else if("21064".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_bbposition));
		}
		else if("21065".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtdbptransfer));
		}
		else if("21036".equals(funcId)){//广发基金申购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_ifentrust));
		}
		else if("21037".equals(funcId)){//广发基金认购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_ifentrust));
		}
		else if("21038".equals(funcId)){//广发基金赎回
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_ifredeem));
		}
		else if("21040".equals(funcId)){//分红设置
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_ofbonusset));
		}
		else if("21041".equals(funcId)){//基金转换
			pageIntent = new PageIntent(pageContext , PageUri.parseFromXml(context, R.xml.trade_ofexchange));
		}
		else if("21023".equals(funcId)){//转账转入
			pageIntent = new PageIntent(pageContext, TransferInPage.class);
			pageIntent.setSupportAnimation(false);
		}
		else if("21024".equals(funcId)){//转账转出
			pageIntent = new PageIntent(pageContext , TransferOutPage.class);
			pageIntent.setSupportAnimation(false);
		}
		else if("21026".equals(funcId)){//余额查询
			pageIntent = new PageIntent(pageContext, BankBalancePage.class);
			pageIntent.setSupportAnimation(false);
		}
		else if("21028".equals(funcId)){//一键转账
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_alltransfer));
		}
		else if("21029".equals(funcId)){//内部转账
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_innertransfer));
		}
		else if("21070".equals(funcId) || "21104".equals(funcId) || "21106".equals(funcId) || "21073".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_recordslist));
		}
		else if("21017".equals(funcId)){//普通两融撤单
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtcancel));
		}
		else if("21071".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtobjecthome));
		}
		else if("21019".equals(funcId)){//融資融券负债合约查询
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtassetsdebt));
		}
		else if("21069".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtcontract));
		}
		else if("21074".equals(funcId)){//OTC提示页面
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_otchome2));
		}
		else if("21075".equals(funcId)){//OTC账户持仓
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_otcposition));
		}
		else if("21079".equals(funcId)){//OTC撤单
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_otccancel));
		}
		else if("21072".equals(funcId)){//两融-担保品划转
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtdbphome));
		}
		else if("21102".equals(funcId)){//融資融券-融资负债
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtrzdebt));
		}
		else if("21103".equals(funcId)){//融資融券-融券负债
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtrqdebt));
		}
		else if("21003".equals(funcId)){//撤单记录
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_cancelrecords));
		}
		else if("21090".equals(funcId)){//港股通撤单
			pageIntent  = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_hgtcancel));
		}
		else if("20014".equals(funcId)){//三方银证转帐
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_rbbhome));
		}
		else if("21018".equals(funcId)){//两融资金股份
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtassets));
		}
		else if("21107".equals(funcId)){//两融保证金可用数
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtbzj));
		}
		else if("21108".equals(funcId)){//两融账户信息
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtuserinfo));
		}
		else if("21109".equals(funcId)){//负债明细
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtdebtdetail));
		}
		else if("21097".equals(funcId)){//港股通投票
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_hgtvote));
		}
		else if("21098".equals(funcId)){//公司行动选择
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_hgtcmpaction));
		}
		else if("21101".equals(funcId)){//投票查询
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_hgtvoteinfo));
		}
		else if("21080".equals(funcId)){//质押委托
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_pledgeentrust));
		}
		else if("21083".equals(funcId)){//解押委托
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_pledgecancel));
		}
		else if("21081".equals(funcId) || "21082".equals(funcId) || "21084".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_pledgeundone));
		}
		else if("21112".equals(funcId)){//公司行动查询
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_hgtresulthome));
		}
		else if("21113".equals(funcId)){//公司行动内容
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_hgtcmpactioninfo));
		}
		else if("21115".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_cwaccountlist));
		}
		else if("21116".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_cwmoneyset));
		}
		else if("21117".equals(funcId) || "21118".equals(funcId)){//领商首末发
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_gfentrust));
		}
		else if("21120".equals(funcId)){//私募直销开户
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_pffundlist));
		}
		else if("21121".equals(funcId)){//私募直销明细
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_pfposition));
		}
		else if("21122".equals(funcId)){//合同中止
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_pfterminate));
		}
		else if("21123".equals(funcId)){//私募直销委托
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_pfentrust));
		}
		else if("21130".equals(funcId)){//ETF申购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_etfentrust));
		}
		else if("21131".equals(funcId)){//ETF赎回
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_etfredeem));
		}
		else if("21140".equals(funcId) || "21141".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_tsentrustxj));
		}
		else if("21142".equals(funcId) || "21143".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_tsentrustdj));
		}
		else if("21148".equals(funcId)){//挂牌报价
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_tsdjreportquote));
		}
		else if("21149".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_tsassets));
		}
		else if("21144".equals(funcId) || "21145".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_tsentrustqr));
		}
		else if("21146".equals(funcId) || "21147".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_tsentrustqrhb));
		}
		else if("21150".equals(funcId)){//三板协议转让登记，三板协议转让确认
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_otsagreementlist));
		}
		else if("20018".equals(funcId)){//领商首末发
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_gfhome));
		}
		else if("20005".equals(funcId)){//新股申购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_nshome));
		}
		else if("20013".equals(funcId)){//质押国债逆回购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_pledgehome));
		}
		else if("20012".equals(funcId)){//OTC期权
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_otchome));
		}
		else if("20006".equals(funcId)){//转账业务
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_transferhome));
		}
		else if("20011".equals(funcId)){//港股通
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_hgthome));
		}
		else if("21152".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtcompositeinfo));
		}
		else if("20102".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_mtdbphome));
		}
		else if("21153".equals(funcId)){//问卷回访
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.page_webbrowser));
			String url = "https://feedback.example/Returning/check?param=" + SecurityHome.getFeedbackParams();
			parameters.putString("key_url", url);
			url = "问卷回访";
			parameters.putString("key_title", url);
		}
		else if("21154".equals(funcId)){//领商场外基金申购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_lofentrust));
		}
		else if("21155".equals(funcId)){//领商场外基金认购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_lofentrust));
		}
		else if("21156".equals(funcId)){//领商场外基金赎回
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_lofredeem));
		}
		else if("10015".equals(funcId)){//新股申购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.page_newstocklist));
		}
		else if("21157".equals(funcId)){//新股申购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_nsmoneyavg));
		}
		else if("21158".equals(funcId)){//新股申购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_nsshareavg));
		}
		else if("21159".equals(funcId)){//新股申购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_nscombine));
		}
		else if("21160".equals(funcId)){//新股申购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_nspledgeentrust));//质押申报
		}
		else if("21163".equals(funcId)){//新股申购
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_nsfulllimit));
		}
		else if("10016".equals(funcId)){//个人行情排行
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.page_customrank));
		}
		else if("10017".equals(funcId)){//基金理财
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_fundhome));
		}
		else if("21042".equals(funcId)){//撤单记录
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_ofcancelrecords));
		}
		else if("21043".equals(funcId)){//委托记录
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_oforderrecords));
		}
		else if("21044".equals(funcId)){//成交记录
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_ofbargainrecords));
		}
		else if("21045".equals(funcId)){//基金份额
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_ofshare));
		}
		else if("21161".equals(funcId)){//认购基金列表21161(领商场内基金认购)
			String titile = "可认购基金";
			parameters.putString("key_ta_code", "");
			parameters.putString("key_title", titile);
			parameters.putString("key_entrust_type", "41");
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_offundlist));
		}
		else if("21162".equals(funcId)){//申购基金列表21162（领商场内基金申购）
			String titile = "可申购基金";
			parameters.putString("key_ta_code", "");
			parameters.putString("key_title", titile);
			parameters.putString("key_entrust_type", "42");
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_offundlist));
		}
		else if("30007".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.page_webbrowser));
			String baseUrl = DataModule.S_ACTIVITY_URL;
			String account = DataModule.getInstance().getOptionalInfo().getAccount();
			String url = "";
			if((baseUrl.contains("htauth=account") || baseUrl.contains("htauth=trade"))){
				// 需要认证的活动页面附加加密的账户参数
				String channel = "APP";
				long timeStamp = System.currentTimeMillis();
				String plainText = "ChannelFlag=" + channel + "&Account=" + account + "&timestamp=" + timeStamp;
				String key = "AES_KEY_16_BYTES";
				byte[] encrypted = AES.encrypt(plainText.getBytes(), key.getBytes());
				String cipherHex = com.gallenia.libs.security.AES.toHex(encrypted);
				if(baseUrl.contains("?")){
					url = baseUrl + "&p=" + cipherHex + "&fromFlag=htApp";
				}
				else{
					url = baseUrl + "?p=" + cipherHex + "&fromFlag=htApp";
				}
			}
			else{
				url = DataModule.S_ACTIVITY_URL;
			}
			pageIntent.setFlags(2);
			parameters.putString("key_url", url);
			parameters.putString("key_title", DataModule.S_ACTIVITY_TITLE);
			parameters.putBoolean("key_showprogress", false);
			pageIntent.setArguments(parameters);
		}
		else if("10018".equals(funcId)){
			pageIntent = new PageIntent(pageContext, PageUri.parseFromXml(context, R.xml.trade_otcpresell));
		}
		
		if(pageIntent != null){
			pageIntent.setArguments(parameters);
		}
		
		return pageIntent;
	}
	
	public void openFunction(Context context , Page page , String funcId){
		openFunction(context, page, funcId, null);
	}
	
	
	public void openFunction(Context context , Page page , String funcId , Bundle parameters){
		Function function = createFunction(funcId);
		PageIntent pageIntent = getPageIntent(context, page, function, parameters);
		if(pageIntent == null){
			if (funcId.equals("10013")) {
				if(page instanceof PageImpl){
					PageImpl pageImpl = (PageImpl) page;
					OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
					if(optionalInfo.hasAccount()){
						String account = optionalInfo.getAccount();
						pageImpl.requestUploadOptionals(account);
					}
				}
			}
			else if(funcId.equals("10014")){
				PageImpl pageImpl = (PageImpl) page;
				OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
				if(optionalInfo.hasAccount()){
					String account = optionalInfo.getAccount();
					optionalInfo.setHasDownload(false);
					pageImpl.requestDownloadOptionals(account);
				}
			}
			else if(funcId.startsWith("10011")){
				String flag = funcId.substring(5);
				BusinessConfigUtils.getInstance(context).gotoBusiness(flag, context);
			}
			else{
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("功能[");
				stringBuilder.append(funcId);
				stringBuilder.append(":");
				stringBuilder.append(function.getFuncName());
				stringBuilder.append("]未实现!");
				Toast.makeText(context, stringBuilder.toString(), Toast.LENGTH_SHORT).show();
			}
		}
		else{
			if(parameters == null){
				parameters = pageIntent.getArguments();
			}
			String stockCode = "";
			if(parameters.containsKey("key_goodscode")){
				stockCode = parameters.getString("key_goodscode");
			}
			if(funcId.startsWith("21") || funcId.equals("30001") || funcId.equals("20102") || funcId.equals("30007")){
				UserInfo userInfo = DataModule.getInstance().getUserInfo();
				if(userInfo.isRegisted()){
					if(userInfo.isLogined()){
						if(funcId.equals("30001")){//资金股份特殊处理
							if(page.getContainerId() == 0){
								if(SecurityHome.mPageStock == null || SecurityHome.mPageStock.isHidden()){
									page.startPage(R.id.ixrira_frame, pageIntent);
								}
								else{
									page.startPage(R.id.ixrira_stock, pageIntent);
								}
							}
							else{
								page.startPage(page.getContainerId(), pageIntent);
							}
						}
						else if(isMargin(funcId)){//融资融券业务视为单独的账户类型
							if(userInfo.isLogined(2) == false){
								PageIntent loginPageIntent = new PageIntent(page , TradeLoginPage.class);
								Bundle argument = new Bundle();
								argument.putString("key_funcid" , funcId);
								argument.putInt("key_logintype", 2);
								argument.putString("key_goodscode", stockCode);
								loginPageIntent.setArguments(argument);
								loginPageIntent.setFlags(3);
								loginPageIntent.setSupportAnimation(false);
								if(page.getContainerId() == 0){
									page.startPageForResult(R.id.ixrira_frame, loginPageIntent, 1000);
								}
								else{
									page.startPageForResult(page.getContainerId(), loginPageIntent, 1000);
								}
							}
							else{
								if(page.getContainerId() == 0){
									if(SecurityHome.mPageStock == null || SecurityHome.mPageStock.isHidden()){
										page.startPage(R.id.ixrira_frame, pageIntent);
									}
									else{
										page.startPage(R.id.ixrira_stock, pageIntent);
									}
								}
								else{
									page.startPage(page.getContainerId(), pageIntent);
								}
							}
							
						}
						else if(function.supportMultiAccount()){
							if(parameters.containsKey("key_logintype")){
								int loginType = parameters.getInt("key_logintype");
								if(userInfo.isLogined(loginType)){
									if(page.getContainerId() == 0){
										if(SecurityHome.mPageStock == null || SecurityHome.mPageStock.isHidden()){
											page.startPage(R.id.ixrira_frame, pageIntent);
										}
										else{
											page.startPage(R.id.ixrira_stock, pageIntent);
										}
									}
									else{
										page.startPage(page.getContainerId(), pageIntent);
									}
								}
								else{
									PageIntent loginPageIntent = new PageIntent(page , TradeLoginPage.class);
									Bundle argument = new Bundle();
									argument.putInt("key_logintype", loginType);
									argument.putString("key_funcid" , funcId);
									argument.putString("key_goodscode", stockCode);
									loginPageIntent.setArguments(argument);
									loginPageIntent.setFlags(3);
									loginPageIntent.setSupportAnimation(false);
									if(page.getContainerId() == 0){
										page.startPageForResult(R.id.ixrira_frame, loginPageIntent, 1000);
									}
									else{
										page.startPageForResult(page.getContainerId(), loginPageIntent, 1000);
									}
								}
							}
							else{//如果没有传入登录账户类型，则取一个默认登录类型打开页面
								if(userInfo.isLogined(2)){
									parameters.putInt("key_logintype", 2);
								}
								else if(userInfo.isLogined(1)){
									parameters.putInt("key_logintype", 1);
								}
								
								if(page.getContainerId() == 0){
									if(SecurityHome.mPageStock == null || SecurityHome.mPageStock.isHidden()){
										page.startPage(R.id.ixrira_frame, pageIntent);
									}
									else{
										page.startPage(R.id.ixrira_stock, pageIntent);
									}
								}
								else{
									page.startPage(page.getContainerId(), pageIntent);
								}
							}
						}
						else{
							if(userInfo.isLogined(1) == false){
								PageIntent loginPageIntent = new PageIntent(page , TradeLoginPage.class);
								Bundle argument = new Bundle();
								argument.putString("key_funcid" , funcId);
								argument.putInt("key_logintype", 1);
								argument.putString("key_goodscode", stockCode);
								loginPageIntent.setArguments(argument);
								loginPageIntent.setFlags(3);
								loginPageIntent.setSupportAnimation(false);
								if(page.getContainerId() == 0){
									page.startPageForResult(R.id.ixrira_frame, loginPageIntent, 1000);
								}
								else{
									page.startPageForResult(page.getContainerId(), loginPageIntent, 1000);
								}
							}
							else{
								if(page.getContainerId() == 0){
									if(SecurityHome.mPageStock == null || SecurityHome.mPageStock.isHidden()){
										page.startPage(R.id.ixrira_frame, pageIntent);
									}
									else{
										page.startPage(R.id.ixrira_stock, pageIntent);
									}
								}
								else{
									page.startPage(page.getContainerId(), pageIntent);
								}
							}
						}
					}
					else{
						PageIntent loginPageIntent = new PageIntent(page , TradeLoginPage.class);
						Bundle argument = new Bundle();
						if(isMargin(funcId)){
							argument.putInt("key_logintype", 2);
						}
						else if(parameters.containsKey("key_logintype")){
							argument.putInt("key_logintype", parameters.getInt("key_logintype"));
						}
						else if(this.isMultiAccount(funcId)){
							argument.putInt("key_logintype", 0);
						}
						else{
							argument.putInt("key_logintype", 1);
						}
						argument.putString("key_goodscode", stockCode);
						argument.putString("key_funcid" , funcId);
						loginPageIntent.setArguments(argument);
						loginPageIntent.setFlags(3);
						loginPageIntent.setSupportAnimation(false);
						if(page.getContainerId() == 0){
							page.startPageForResult(R.id.ixrira_frame, loginPageIntent, 1000);
						}
						else{
							page.startPageForResult(page.getContainerId(), loginPageIntent, 1000);
						}
					}
				}
				else{
					PageIntent pageIntent2 = new PageIntent(page, TradeRegistPage.class);
					pageIntent2.setFlags(3);
					Bundle argument = new Bundle();
					argument.putString("key_funcid", funcId);
					if(parameters.containsKey("key_logintype")){
						argument.putInt("key_logintype", parameters.getInt("key_logintype"));
					}
					pageIntent2.setArguments(argument);
					pageIntent2.setSupportAnimation(false);
					if(page.getContainerId() == 0){
						page.startPage(R.id.ixrira_frame, pageIntent2);
					}
					else{
						page.startPage(page.getContainerId(), pageIntent2);
					}
				}
			}
			else{
				page.startPage(pageIntent);
			}
		}
	}
	
	private boolean isMargin(String funcId){
		return "21009".equals(funcId) 
				|| "21010".equals(funcId) 
				|| "21011".equals(funcId) 
				|| "21012".equals(funcId) 
				|| "21013".equals(funcId)
				|| "21014".equals(funcId)
				|| "21015".equals(funcId)
				|| "21016".equals(funcId)
				|| "21017".equals(funcId)
				|| "21018".equals(funcId)
				|| "21019".equals(funcId)
				|| "21020".equals(funcId)
				|| "21022".equals(funcId)
				|| "21065".equals(funcId)
				|| "21066".equals(funcId)
				|| "21067".equals(funcId)
				|| "21068".equals(funcId)
				|| "21069".equals(funcId)
				|| "21070".equals(funcId)
				|| "21071".equals(funcId)
				|| "21072".equals(funcId)
				|| "21073".equals(funcId)
				|| "21102".equals(funcId)
				|| "21103".equals(funcId)
				|| "21104".equals(funcId)
				|| "21105".equals(funcId)
				|| "21106".equals(funcId)
				|| "21107".equals(funcId)
				|| "21108".equals(funcId)
				|| "21109".equals(funcId)
				|| "21152".equals(funcId)
				|| "20102".equals(funcId);
	}
	
	public boolean isMultiAccount(String funcId){
		boolean flag = false;
		if("30001".equals(funcId)){
			flag = true;
		}
		return flag;
	}
	
	private final String KEY_FUNCTIONFACTORY_FUNCIDS = "key_functionfactory_funcids";
	public void save(GlobalDBHelper globalDBHelper){
		if(globalDBHelper != null){
			String[] funcIds = new String[mMapFunctions.size()];
			int i = 0;
			for(String key : mMapFunctions.keySet()){
				funcIds[i++] = key;
			}
			globalDBHelper.setStringArray(KEY_FUNCTIONFACTORY_FUNCIDS, funcIds);
			for (int j = 0 ; j < funcIds.length; j++) {
				Function function = this.createFunction(funcIds[j]);
				if(function.getJSON() != null){
					globalDBHelper.setString("function_" + funcIds[j], function.getJSON().toString());
				}
			}
		}
	}
	
	public void load(GlobalDBHelper globalDBHelper){
		if(globalDBHelper != null){
			String[] funcIds = globalDBHelper.getStringArray(KEY_FUNCTIONFACTORY_FUNCIDS, null);
			if(funcIds != null){
				for(int i = 0 ; i < funcIds.length ; i++){
					String funcIdJson = globalDBHelper.getString("function_" + funcIds[i], null);
					if(funcIdJson != null){
						Function function = this.createFunction(funcIds[i]);
						try {
							function.updateFromJson(new JSONObject(funcIdJson));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
