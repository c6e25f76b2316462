/*
 * Keeps the login type from the page arguments and maps it to a business type byte: login type 2
 * gives 9, any other value gives 1.
 */
package cn.ixrira.page.trade;

import android.os.Bundle;

public class TradeMultiImpl extends TradeImpl{

	protected int mLoginType = 1;
	
	@Override
	protected void receiveData(Bundle data) {
		super.receiveData(data);
		if(data != null && data.containsKey("key_logintype")){
			mLoginType = data.getInt("key_logintype");
		}
	}

	protected byte getBizType(){
		byte type = 1;
		if(mLoginType == 2){
			type = 9;
		}
		return type;
	}
}
