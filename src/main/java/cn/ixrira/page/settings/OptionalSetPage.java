/*
 * Lets the user pick one of two rank styles with a radio group. The choice is held in
 * DataModule.G_OPTIONALSET_RANKSTYLE and persisted under "key_optionalset_rankstyle". initData
 * shows the current value by checking the matching button, which can also trigger the change
 * listener and rewrite the same value.
 */
package cn.ixrira.page.settings;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.ixrira.data.DataModule;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;

public class OptionalSetPage extends PageImpl
{
	private RadioGroup mRgOptionalSet = null;

	@Override
	protected void initPage()
	{
		mRgOptionalSet = (RadioGroup) findViewById(R.id.optionalset_rg);
		mRgOptionalSet.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// rank4 maps to 0 and rank3 maps to 1. Any other id leaves the global unchanged,
				// but it is still written to storage below.
				switch (checkedId)
				{
					case R.id.optionalset_rb_rank4:
					{
						DataModule.G_OPTIONALSET_RANKSTYLE = 0;
					}
					break;

					case R.id.optionalset_rb_rank3:
					{
						DataModule.G_OPTIONALSET_RANKSTYLE = 1;
					}
					break;
				}

				getDBHelper().setInt("key_optionalset_rankstyle", DataModule.G_OPTIONALSET_RANKSTYLE);
			}
		});
	}

	@Override
	protected void initData()
	{
		// A stored value other than 0 or 1 leaves no button checked.
		switch (DataModule.G_OPTIONALSET_RANKSTYLE)
		{
			case 0:
			{
				mRgOptionalSet.check(R.id.optionalset_rb_rank4);
			}
			break;
			case 1:
			{
				mRgOptionalSet.check(R.id.optionalset_rb_rank3);
			}
			break;
		}
	}

	@Override
	public void onChangeTheme(int value)
	{
		if (mRgOptionalSet != null)
		{
			int count = mRgOptionalSet.getChildCount();
			for (int i = 0; i < count; i++)
			{
				// Every child of the group is cast to RadioButton, so any other child view would
				// throw here.
				RadioButton rb = (RadioButton) mRgOptionalSet.getChildAt(i);
				rb.setTextColor(mTextColor);
				rb.setBackgroundResource(mItemSelector);
			}

		}
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		int itemId = menuitem.getItemId();
		if (itemId == 0)
		{
			finish();
		}
	}
}
