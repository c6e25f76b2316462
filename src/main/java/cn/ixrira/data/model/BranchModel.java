/*
 * Holds one business branch's identity, contact details, coordinates and region as strings, with
 * getters and setters over protected fields that subclasses can reach directly. All fields start
 * non-null, so unset values read as empty text or, for the two coordinates, "0".
 */
package cn.ixrira.data.model;

import com.gallenia.libs.db.core.AbstractFinder;

/**
 * <b>营业部实体类。</b>
 *
 */
public class BranchModel extends AbstractFinder {
	//营业部编号
	protected String branchId = "";
	//营业部名称
	protected String branchName = "";
	//地址
	protected String branchAddress = "";
	//电话
	protected String branchTel = "";
	//纬度
	protected String branchLatitude = "0";
	//经度
	protected String branchLontitude = "0";
	//省份
	protected String branchProvince = "";
	//城市
	protected String branchCity = "";
	public String getBranchId() {
		return branchId;
	}
	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}
	public String getBranchName() {
		return branchName;
	}
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}
	public String getBranchAddress() {
		return branchAddress;
	}
	public void setBranchAddress(String branchAddress) {
		this.branchAddress = branchAddress;
	}
	public String getBranchTel() {
		return branchTel;
	}
	public void setBranchTel(String branchTel) {
		this.branchTel = branchTel;
	}
	/**
	 * Coordinates are strings, not numbers; a caller needing a number must parse them, and unset
	 * ones give "0".
	 */
	public String getBranchLatitude() {
		return branchLatitude;
	}
	public void setBranchLatitude(String branchLatitude) {
		this.branchLatitude = branchLatitude;
	}
	public String getBranchLontitude() {
		return branchLontitude;
	}
	public void setBranchLontitude(String branchLontitude) {
		this.branchLontitude = branchLontitude;
	}
	/**
	 * Province and city can only be read through the protected fields, since this class gives them
	 * no getters.
	 */
	public void setBranchProvince(String branchProvince) {
		this.branchProvince = branchProvince;
	}
	public void setBranchCity(String branchCity) {
		this.branchCity = branchCity;
	}

}
