/*
 * Parses a new-stock company response into three lists: shareholder rows, financial-indicator rows
 * and generic company-detail rows. Each section arrives as a Field array of column names plus a
 * Record array of rows, and parseJsonData pairs the value at position j of a row with the name at
 * position j of Field. Shareholder and finance rows are copied into typed holder objects by column
 * name, while company rows keep every column in order alongside a display name. Callers parse
 * first and then read the lists through the getters, which hand out the same list instances that
 * later parses clear and refill.
 */
package cn.ixrira.data.json;

import android.os.Parcel;

import com.gallenia.libs.network.data.JsonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新股公司资料json数据
 */
public class NewStockCompanyJson extends JsonData {

	// serial version uid
	private static final long serialVersionUID = 3111915646222638412L;

	private static final String KEY_SHNAME = "SHNAME"; // 持有人名称
	private static final String KEY_HOLDSHARE = "HOLDSHARE"; // 持有量
	private static final String KEY_PCTTOTALSHARE = "PCTTOTALSHARE"; // 占总股本百分比
	private static final String KEY_ROWS = "ROWS"; // 前10股东之序号

	// <股东信息>
	private final String KEY_SHAREHOLDER_FIELDZH = "ShareholderFieldZh";
	private final String KEY_SHAREHOLDER_FIELD = "ShareholderField";
	private final String KEY_SHAREHOLDER_RECORD = "ShareholderRecord";
	/**
	 * One row of the shareholder table, filled by parseJsonData from the columns whose names match
	 * the four keys above; any column the response lacks leaves its field null.
	 */
	public static class ShareHolder {
		public String mHolderName; // 持有人名称
		public String mHolderShare; // 持有量
		public String mHolderRate; // 占总股本百分比
		public String mRows; // 前10股东之序号
		/**
		 * Writes the four fields into the instance's single map and returns that map, so every
		 * call returns the same object and a caller holding an earlier result sees later values;
		 * unset fields are stored as null.
		 */
		public Map<String, Object> toMap(){
			map.put(KEY_ROWS, mRows);
			map.put(KEY_SHNAME, mHolderName);
			map.put(KEY_HOLDSHARE, mHolderShare);
			map.put(KEY_PCTTOTALSHARE, mHolderRate);
			return map;
		}
		private Map<String,Object> map = new HashMap<String, Object>();
	}
	/**
	 * Filled in record order by parseJsonData and only ever cleared and refilled, never
	 * reassigned, so references handed out by getShareHolders stay live.
	 */
	private List<ShareHolder> mLstShareHolders = new ArrayList<ShareHolder>(); // 股东信息
	// </股东信息>

	private static final String KEY_MINORITYINTEREST = "MinorityInterest"; //少数股东权益
	private static final String KEY_SHEQUITYPARENTCOM = "SHEquityParentCom"; //归属母公司股东权益
	private static final String KEY_NETPROFITCUTPARENTCOM = "NetProfitCutParentCom"; //扣除非经常性损益后净利润
	private static final String KEY_UNDERWRITINGMODE = "UnderwritingMode"; //承销方式
	private static final String KEY_CAPTITALRESERVE = "CaptitalReserve"; //资本公积 
	private static final String KEY_RETAINEDEARNING = "RetainedEarning"; // 未分配利润
	private static final String KEY_ENDDATE = "enddate"; // 报告期
	private static final String KEY_TOTALASSET = "TotalAsset"; //总资产(MRQ)
	private static final String KEY_OPERREVENUE = "OperRevenue"; //营业收入(MRQ)
	private static final String KEY_BASICEPS = "BasicEPS"; ///每股收益EPS(MRQ)
	private static final String KEY_DILUTEDEPS = "DilutedEPS"; ///基本每股收益 (稀释)
	private static final String KEY_NETCASHFLOWPS = "NetCashFlowPS"; //每股经营活动产生的现金流量净额(MRQ) 
	private static final String KEY_ROE = "ROE"; ///净资产收益率(MRQ)

	// <财务指标>
	private final String KEY_FINANCE_FIELDZH = "FinanceFieldZh";
	private final String KEY_FINANCE_FIELD = "FinanceField";
	private final String KEY_FINANCE_RECORD = "FinanceRecord";
	/**
	 * One row of the finance table; columns missing from FinanceField leave their fields null, and
	 * toMap copies all twelve fields under their server column names into a map reused across
	 * calls.
	 */
	public static class FinanceInfo {
		public String mMinorityInterest;//少数股东权益
		public String mSHEquityParentCom;//归属母公司股东权益
		public String mNetProfitCutParentCom;//扣除非经常性损益后净利润
		public String mCaptitalReserve;//资本公积
		public String mRetainedEarning;// 未分配利润
		public String mEndDate; // 报告期
		public String mTotalAsset; //(MRQ)总资产
		public String mOperRevenue; //(MRQ)营业收入
		public String mBasicEPS; //(MRQ)每股收益
		public String mDilutedEPS; //(MRQ)基本每股收益 (稀释)
		public String mNetCashFlowPS; //(MRQ)每股经营活动产生的现金流量净额 
		public String mROE;//(MRQ)净资产收益率
		public Map<String, Object> toMap(){
			map.put(KEY_ENDDATE, mEndDate);
			map.put(KEY_TOTALASSET, mTotalAsset);
			map.put(KEY_SHEQUITYPARENTCOM, mSHEquityParentCom);
			map.put(KEY_MINORITYINTEREST, mMinorityInterest);
			map.put(KEY_OPERREVENUE, mOperRevenue);
			map.put(KEY_NETPROFITCUTPARENTCOM, mNetProfitCutParentCom);
			map.put(KEY_CAPTITALRESERVE, mCaptitalReserve);
			map.put(KEY_RETAINEDEARNING, mRetainedEarning);
			map.put(KEY_BASICEPS, mBasicEPS);
			map.put(KEY_DILUTEDEPS, mDilutedEPS);
			map.put(KEY_NETCASHFLOWPS, mNetCashFlowPS);
			map.put(KEY_ROE, mROE);
			return map;
		}
		private Map<String,Object> map = new HashMap<String, Object>();
	}
	private List<FinanceInfo> mLstFinanceInfos = new ArrayList<FinanceInfo>(); // 财务指标
	// </财务指标>

	public static class CompanyInfo {
		/**
		 * If a column key repeats, the map keeps the last value while both lists keep every
		 * occurrence, so the lists can be longer than the map.
		 */
		public Map<String, String> mMap = new HashMap<String, String>();
		public List<String> mLstKeys = new ArrayList<String>();
		public List<String> mLstNames = new ArrayList<String>();
	}
	
	private static final String KEY_CHINAME = "chiname"; // 公司名称
	private static final String KEY_COMPROFILE = "ComProfile"; // 公司简介
	private static final String KEY_LEADUNDERWRITER = "LeadUnderwriter"; // 主承销商
	private static final String KEY_LISTINGDATE = "listingdate"; // 上市日期
	private static final String KEY_PARTICIPANT = "Participant";
	private static final String KEY_ISSUEDISCLOSUREDATE = "IssueDisclosureDate"; //上网发行公告日 
	private static final String KEY_ISSUESTARTDATE = "IssueStartDate"; //申购开始日期
	private static final String KEY_AUDITHOLDDATE = "AuditHoldDate"; //中签号公布日
	private static final String KEY_CISSUESHAREPLAN = "CIssueSharePlan"; //行政配售股份(股)
	private static final String KEY_EPSBISSUE = "EPSBIssue"; //增发后的每股收益BIssue
	private static final String KEY_BPSBISSUE = "BPSBIssue"; //增发后的每股净其产BIssue
	private static final String KEY_TOTALSHARE = "TotalShare"; //发行前的总股本AIssue
	private static final String KEY_TOTALSHAREAISSUE = "TotalShareAIssue"; //发行后的总股本AIssue
	private static final String KEY_TOTALSHAREBISSUE = "TotalShareBIssue"; //增发股数BIssue
	private static final String KEY_SSBK = "ssbk"; // 所属板块
	private static final String KEY_SHZT = "shzt"; // 上市状态

	// <公司基本信息>
	private final String KEY_COMPANY_FIELDZH = "CompanyFieldZh";
	private final String KEY_COMPANY_FIELD = "CompanyField";
	private final String KEY_COMPANY_RECORD = "CompanyRecord";
	private List<CompanyInfo> mLstCompanyInfos = new ArrayList<CompanyInfo>(); // 公司基本信息
	// </公司基本信息>

	/**
	 * 构造函数
	 */
	public NewStockCompanyJson() {
		super();
	}

	public NewStockCompanyJson(String jsonurl) {
		super(jsonurl);
	}

	public NewStockCompanyJson(Parcel source) {
		super(source);
	}

	/**
	 * 解析json数据
	 * @param jsonString json数据串
	 */
	@Override
	public void parseJsonData(String jsonString) {
		// A null string leaves every list untouched; a JSONException is caught and printed, which
		// stops parsing at that point, keeping sections already read and possibly leaving the
		// current section partly filled.
		if (jsonString != null) {
			try {
				JSONObject jsObj = new JSONObject(jsonString);

				// <股东信息>
				if (jsObj.has(KEY_SHAREHOLDER_FIELD)) {
					// Cleared only when the response carries this section, so a response without
					// ShareholderField keeps the rows from an earlier parse.
					mLstShareHolders.clear();

					JSONArray jsFields = jsObj.getJSONArray(KEY_SHAREHOLDER_FIELD);
					List<String> lstKeys = new ArrayList<String>();
					// Column names are collected first because each record is a bare array whose
					// meaning comes only from position.
					for (int i = 0; i < jsFields.length(); ++i) {
						String field = jsFields.getString(i);
						lstKeys.add(field);
					}

					if (jsObj.has(KEY_SHAREHOLDER_RECORD)) {
						JSONArray jsRecords = jsObj.getJSONArray(KEY_SHAREHOLDER_RECORD);
						for (int i = 0; i < jsRecords.length(); ++i) {
							// Example: with Field ["ROWS","SHNAME"] and Record [["1","A"]], the
							// row becomes mRows "1" and mHolderName "A", while mHolderShare and
							// mHolderRate stay null.
							JSONArray jsRecord = jsRecords.getJSONArray(i);
							ShareHolder holderinfo = new ShareHolder();
							for (int j = 0; j < lstKeys.size(); ++j) {
								String key = lstKeys.get(j);
								// A record shorter than the field list makes getString throw at
								// the first missing index, so that row is not added and parsing
								// ends; extra trailing values are ignored because the loop runs
								// over the field count, and unknown column names fall through the
								// chain unused.
								String val = jsRecord.getString(j);
								if(KEY_ROWS.equals(key)){
									holderinfo.mRows = val;
								}else if (KEY_SHNAME.equals(key)) {
									holderinfo.mHolderName = val;
								} else if (KEY_HOLDSHARE.equals(key)) {
									holderinfo.mHolderShare = val;
								} else if (KEY_PCTTOTALSHARE.equals(key)) {
									holderinfo.mHolderRate = val;
								}
							}
							mLstShareHolders.add(holderinfo);
						}
					}
				}
				// </股东信息>
				
				// <财务信息>
				if (jsObj.has(KEY_FINANCE_FIELD)) {
					// Follows the shareholder rules: cleared only when FinanceField is present and
					// values matched to columns by position.
					mLstFinanceInfos.clear();

					JSONArray jsFields = jsObj.getJSONArray(KEY_FINANCE_FIELD);
					List<String> lstKeys = new ArrayList<String>();
					for (int i = 0; i < jsFields.length(); ++i) {
						String field = jsFields.getString(i);
						lstKeys.add(field);
					}

					if (jsObj.has(KEY_FINANCE_RECORD)) {
						JSONArray jsRecords = jsObj.getJSONArray(KEY_FINANCE_RECORD);
						for (int i = 0; i < jsRecords.length(); ++i) {
							JSONArray jsRecord = jsRecords.getJSONArray(i);
							FinanceInfo financeInfp = new FinanceInfo();
							for (int j = 0; j < lstKeys.size(); ++j) {
								String key = lstKeys.get(j);
								String val = jsRecord.getString(j);
								// If a column name appears twice in FinanceField, the later
								// column's value overwrites the earlier one.
								if (KEY_ENDDATE.equals(key)) {
									financeInfp.mEndDate = val;
								} else if (KEY_TOTALASSET.equals(key)) {
									financeInfp.mTotalAsset = val;
								} else if (KEY_SHEQUITYPARENTCOM.equals(key)) {
									financeInfp.mSHEquityParentCom = val;
								} else if (KEY_MINORITYINTEREST.equals(key)){
									financeInfp.mMinorityInterest = val;
								} else if (KEY_OPERREVENUE.equals(key)) {
									financeInfp.mOperRevenue = val;
								} else if (KEY_NETPROFITCUTPARENTCOM.equals(key)) {
									financeInfp.mNetProfitCutParentCom = val;
								}else if (KEY_CAPTITALRESERVE.equals(key)) {
									financeInfp.mCaptitalReserve = val;
								}else if (KEY_RETAINEDEARNING.equals(key)) {
									financeInfp.mRetainedEarning = val;
								}else if (KEY_BASICEPS.equals(key)) {
									financeInfp.mBasicEPS = val;
								} else if (KEY_DILUTEDEPS.equals(key)) {
									financeInfp.mDilutedEPS = val;
								}  else if (KEY_NETCASHFLOWPS.equals(key)) {
									financeInfp.mNetCashFlowPS = val;
								} else if (KEY_ROE.equals(key)) {
									financeInfp.mROE = val;
								}
							}
							mLstFinanceInfos.add(financeInfp);
						}
					}
				}
				// </财务信息> 


				// <公司基本信息>
				if (jsObj.has(KEY_COMPANY_FIELD)) {
					// This section also needs CompanyFieldZh: if it is missing, getJSONArray
					// throws after the clear, so the company list ends up empty.
					mLstCompanyInfos.clear();

					JSONArray jsFields = jsObj.getJSONArray(KEY_COMPANY_FIELD);
					List<String> lstKeys = new ArrayList<String>();
					for (int i = 0; i < jsFields.length(); ++i) {
						String field = jsFields.getString(i);
						lstKeys.add(field);
					}
					// The display-name array must be at least as long as the key array, because
					// lstNames.get(j) below throws IndexOutOfBoundsException, which the
					// JSONException handler does not catch.
					jsFields = jsObj.getJSONArray(KEY_COMPANY_FIELDZH);
					List<String> lstNames = new ArrayList<String>();
					for (int i = 0; i < jsFields.length(); ++i) {
						String field = jsFields.getString(i);
						lstNames.add(field);
					}

					if (jsObj.has(KEY_COMPANY_RECORD)) {
						JSONArray jsRecords = jsObj.getJSONArray(KEY_COMPANY_RECORD);
						for (int i = 0; i < jsRecords.length(); ++i) {
							JSONArray jsRecord = jsRecords.getJSONArray(i);
							CompanyInfo companyInfo = new CompanyInfo();
							// Unlike the other two sections, every column is kept whatever its
							// name, so columns this class has no constant for still reach the
							// caller.
							for (int j = 0; j < lstKeys.size(); ++j) {
								String key = lstKeys.get(j);
								String val = jsRecord.getString(j);
								companyInfo.mMap.put(key,val);
								companyInfo.mLstKeys.add(key);
								companyInfo.mLstNames.add(lstNames.get(j));
								
							}
							mLstCompanyInfos.add(companyInfo);
						}
					}
					// Company info is the last section, so returning here skips nothing further.
					return;
				}
				// </公司基本信息>
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 *获取股东信息 
	 *@return List<ShareHolder>
	 */
	public List<ShareHolder> getShareHolders() {
		// Returns the live list; it is empty until a response with ShareholderField is parsed.
		return mLstShareHolders;
	}
	
	/**
	 * 获取公司基础数据
	 * @return List<CompanyInfo>
	 */
	public List<CompanyInfo> getCompanyInfos(){
		// Returns the live list of company rows, each carrying its own key order and display
		// names.
		return mLstCompanyInfos;
	}
	
	/**
	 * 获取财务指标
	 * @return List<FinanceInfo>
	 */
	public List<FinanceInfo> getFinanceInfos(){
		// Returns the live list of finance rows in the order the records arrived.
		return mLstFinanceInfos;
	}
}
