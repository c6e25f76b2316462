/*
 * Registration page that takes a mobile number and a code. Tapping the get-code button checks that
 * the number is present and exactly 11 characters long, and shows a tip and stops if it is not.
 */
package cn.ixrira.page.settings;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;

public class RegistPage extends PageImpl implements View.OnClickListener {
	private TextView mTvGetCode = null;
	private TextView mTvCheck = null;
	private EditText mEdtMobile = null;
	private EditText mEdtCode = null;
	
	@Override
	protected void initPage() {
		mTvGetCode = (TextView) findViewById(R.id.regist_tv_getcode);
		mTvCheck = (TextView) findViewById(R.id.regist_tv_check);
		mEdtMobile = (EditText) findViewById(R.id.regist_edt_mobile);
		mEdtCode = (EditText) findViewById(R.id.regist_edt_code);
		mTvGetCode.setOnClickListener(this);
		mTvCheck.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		
	}
	
	private void requestCheck() {
	}

	@Override
	public void onClick(View v) {
		// Only the get-code button is handled; a tap on the check button reaches this method but
		// matches no branch. The check counts characters, so any 11-character entry passes, digits
		// or not.
		if (v == mTvGetCode) {
			String mobile = mEdtMobile.getText().toString();
			if (mobile.length() == 0) {
				showTip("手机号码必须填写!");
				return;
			}
			if (mobile.length() != 11) {
				showTip("手机号码必须为11位!");
				return;
			}
		}
		
	}

	@Override
	public void onPageBarMenuItemSelected(int id, BarMenuItem menuitem) {
		int menuid = menuitem.getItemId();

		// Item id 0 closes the page.
		switch (menuid) {
		case 0:
			this.finish();
			break;
			
		}
	}

}
