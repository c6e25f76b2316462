/*
 * Callback pair that marks when a refresh starts and when it ends.
 */
package cn.ixrira.page.trade.common;

interface OnRefreshListener {
	
	void onRefreshStart();
	
	void onRefreshEnd();
}
