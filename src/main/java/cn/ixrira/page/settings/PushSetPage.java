/*
 * Shows a master push switch plus one switch per push type, each type backed by a PushTypeModel
 * row read and written through DBFinder. On first use initData seeds three types, all enabled,
 * then loads every stored row into the list. Turning any type on also turns the master switch on.
 * Turning the master switch off persists that setting and sets "checked" to false in every row map
 * before redrawing.
 */
package cn.ixrira.page.settings;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.model.PushTypeModel;
import cn.ixrira.page.PageImpl;
import cn.ixrira.widget.SwitchButton;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.db.core.AbstractFinder;
import com.gallenia.libs.db.core.DBFinder;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushSetPage extends PageImpl
{
	private ListView mLvPushTypes = null;
	private Wrapper mPushTypesWrapper = null;
	private SwitchButton mSbPushToggle = null;
	private TextView mTvToggle = null;

	@Override
	protected void initPage()
	{
		mLvPushTypes = (ListView) findViewById(R.id.pushset_listview);
		mPushTypesWrapper = new Wrapper(mLvPushTypes.getAdapter())
		{
			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View view)
			{
				// Row text takes the theme colour when bound, so onChangeTheme only needs to
				// recolour the master label.
				view.setBackgroundResource(PushSetPage.mItemSelector);
				TextView tvName = (TextView) view.findViewById(R.id.item_tv_name);
				tvName.setTextColor(mTextColor);
				SwitchButton sbToggle = (SwitchButton) view.findViewById(R.id.item_sb_toggle);

				// Unboxing requires a non-null Boolean under "checked", which initData and the
				// master switch always supply.
				boolean bToggle = (Boolean) map.get("checked");
				final PushTypeModel model = (PushTypeModel) map.get("model");

				sbToggle.setChecked(bToggle);
				// The listener is set each time the row is bound, so it captures the model of the
				// row currently shown in this view.
				sbToggle.setOnSwitchListener(new SwitchButton.OnSwitchListener() 
				{
					@Override
					public void onSwitch(SwitchButton btn, boolean checked)
					{
						// The new state is written to the database at once through finder.update.
						model.setPushToggle(checked);

						DBFinder finder = DBFinder.create(PushSetPage.this.getContext());
						finder.update(model);

						// Enabling any type forces the master switch on. Disabling one leaves the
						// master switch as it is.
						if (checked == true)
						{
							mSbPushToggle.setChecked(checked);
						}
					}
				});

				return super.getView(position, map, layoutId, view);
			}
		};

		// The master switch and its label are looked up with the same ids the row views use.
		mSbPushToggle = (SwitchButton) findViewById(R.id.item_sb_toggle);
		mSbPushToggle.setOnSwitchListener(new SwitchButton.OnSwitchListener() 
		{
			@Override
			public void onSwitch(SwitchButton btn, boolean checked)
			{
				// The setting is stored both in the global and under "key_keep_push_on", so it
				// survives restarts.
				DataModule.G_KEEP_PUSH_ON = checked;
				getDBHelper().setBoolean("key_keep_push_on", checked);

				if (checked == false)
				{
					// Only the row maps are changed here, and the list redraw then shows every
					// switch off.
					int count = mPushTypesWrapper.getDataCount();

					for (int i = 0; i < count; i++)
					{
						Map<String, Object> map = mPushTypesWrapper.getItem(i);
						map.put("checked", false);
					}
					mPushTypesWrapper.notifyDataSetChanged();
				}
			}
		});

		mTvToggle = (TextView) findViewById(R.id.item_tv_name);

	}

	@Override
	protected void initData()
	{
		mSbPushToggle.setChecked(DataModule.G_KEEP_PUSH_ON);

		DBFinder finder = DBFinder.create(getContext());

		// Seeding happens only when no PushTypeModel exists, creating types 0, 1 and 2 with their
		// toggles on.
		if (finder.has(PushTypeModel.class) == false)
		{
			PushTypeModel model = new PushTypeModel();
			model.setPushToggle(true);
			model.setPushType(0);
			model.setPushTypeName("\u8d44\u8baf\u4fe1\u606f");
			finder.save(model);

			model = new PushTypeModel();
			model.setPushToggle(true);
			model.setPushType(1);
			model.setPushTypeName("\u4ea7\u54c1\u4fe1\u606f");
			finder.save(model);

			model = new PushTypeModel();
			model.setPushToggle(true);
			model.setPushType(2);
			model.setPushTypeName("\u4e2a\u80a1\u4fe1\u606f");
			finder.save(model);
		}

		// Rows appear in the order the finder returns them, and each map keeps its model for the
		// switch callback.
		List<AbstractFinder> lstModels = finder.find(PushTypeModel.class);

		List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < lstModels.size(); i++)
		{
			PushTypeModel model = (PushTypeModel) lstModels.get(i);

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", model.getPushTypeName());
			map.put("checked", model.getPushToggle());
			map.put("model", model);
			lstData.add(map);
		}
		mPushTypesWrapper.updateData(lstData);
		mPushTypesWrapper.notifyDataSetChanged();
	}

	@Override
	public void onChangeTheme(int value)
	{
		// Only the master label is recoloured here. Rows pick up the colour the next time they are
		// bound.
		mTvToggle.setTextColor(mTextColor);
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
