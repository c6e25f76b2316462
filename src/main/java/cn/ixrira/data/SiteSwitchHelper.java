/*
 * Cycles through a list of sites. updateSites stores the full list, reset or resetExceptSite
 * copies it into a working list, and getNextSite starts at a random entry, then steps forward with
 * wraparound until it comes back to the start. The working list stays empty until a reset is
 * called, so construction alone leaves hasNext false.
 */
package cn.ixrira.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 可支持两种方式:
 * <uL>
 *  <li/>随机选取一个站点
 *  <li/>顺序选取下一个站点
 * </ul>
 *
 */
public class SiteSwitchHelper {
	private List<SiteInfo> mLstSites = new ArrayList<SiteInfo>();
	/**
	 * 当前站点索引值
	 */
	private int mCurrIndex = -1;
	
	private int mInitIndex=-1;
	
	private List<SiteInfo> mLstTmpSites = new ArrayList<SiteInfo>();
	
	public SiteSwitchHelper(List<SiteInfo> lstSites) {
		updateSites(lstSites);
	}
	
	public void updateSites(List<SiteInfo> lstSites) {
		mLstSites.clear();
		if(lstSites != null) {
			mLstSites.addAll(lstSites);
		}
	}
	
	private int getSiteCount() {
		return mLstTmpSites.size();
	}
	
	public boolean isSiteSwitching(){
		return mCurrIndex != -1;
	}
	
	public boolean hasNext() {
		if(getSiteCount() == 0) return false;
		
		if(mCurrIndex == -1) {
			return true;
		}

		int nextIndex = mCurrIndex + 1;
		if(nextIndex >= getSiteCount() ) nextIndex = 0;
		
		// Reaching the random starting index again means every site in the working list has been
		// returned once.
		if( mInitIndex == nextIndex)
			return false;
		return true;
	}
	
	public SiteInfo getNextSite() {
		if(mCurrIndex == -1) {
			mCurrIndex = (int)(Math.random() * getSiteCount());
			mInitIndex = mCurrIndex;
			return mLstTmpSites.get(mCurrIndex);
		}
		
		mCurrIndex++;
		if(mCurrIndex >= getSiteCount() ) mCurrIndex = 0;
		// Example with three sites and a random start of 1: successive calls return sites 1, 2 and
		// 0, then null.
		if( mInitIndex == mCurrIndex)
			return null;
		return mLstTmpSites.get(mCurrIndex);
	}

	public void reset() {
		resetExceptSite(null);
	}
	
	public void resetExceptSite(SiteInfo siteInfo ) {
		mCurrIndex = -1;
		mInitIndex = -1;
		mLstTmpSites.clear();
		if(siteInfo != null ){
			for(int i=0; i<mLstSites.size(); i++){
				SiteInfo info = mLstSites.get(i);
				// Exclusion compares references, so an equal but distinct SiteInfo object is not
				// removed.
				if( siteInfo != info ) {//按对象引用排除
					mLstTmpSites.add(info);
				}
			}
		}else{
			mLstTmpSites.addAll( mLstSites );
		}
	}
}
