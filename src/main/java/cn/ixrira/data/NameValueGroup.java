/*
 * Holds up to two name/value pairs, either of which may be null; the getters substitute empty
 * strings for a missing pair.
 */
package cn.ixrira.data;

import org.apache.http.message.BasicNameValuePair;

public class NameValueGroup {
	public BasicNameValuePair mPair1;
	public BasicNameValuePair mPair2;

	public NameValueGroup() {
		mPair1 = null;
		mPair2 = null;
	}

	/**
	 * Joins the names with '/': "A" and "B" give "A/B", a null or empty second name gives just
	 * "A", and a null first pair with "B" gives "/B".
	 */
	public String getGroupName() {
		String outValue = "";
		if (mPair1 != null) {
			outValue = mPair1.getName();
		}

		String outValue2 = "";
		if (mPair2 != null) {
			outValue2 = mPair2.getName();
		}

		if (outValue2 == null || outValue2.length() == 0)
			return outValue;
		return outValue + "/" + outValue2;
	}

	public String getValue1() {
		if (mPair1 == null)
			return "";

		return mPair1.getValue();
	}

	public String getValue2() {
		if (mPair2 == null)
			return "";

		return mPair2.getValue();
	}
}
