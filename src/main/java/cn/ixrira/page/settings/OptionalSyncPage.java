/*
 * Binds or unbinds the fund account stored in OptionalInfo, which drives cloud sync. A tap on the
 * sync area clears an existing account after a confirmation. Without an account, the tap routes by
 * user state: unregistered users go to registration, logged-out users go to login (request 1000),
 * and logged-in users have an account chosen for them or pick one. checkSync redraws the three
 * labels from OptionalInfo. It runs from initData, after each change, and when login returns.
 */
package cn.ixrira.page.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.trade.TradeLoginPage;
import cn.ixrira.page.trade.TradeRegistPage;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.page.PageIntent;

public class OptionalSyncPage extends PageImpl
{
	private LinearLayout mSyncArea = null;
	private TextView mTvHint = null;
	private TextView mTvAccount = null;
	private TextView mTvLoginOrLogout = null;

	@Override
	protected void initPage()
	{
		mTvHint = (TextView) findViewById(R.id.optionalsync_tv_hint);
		mTvLoginOrLogout = (TextView) this.findViewById(R.id.optionalsync_tv_loginorlogout);
		mTvAccount = (TextView) findViewById(R.id.optionalsync_tv_account);
		mSyncArea = (LinearLayout) findViewById(R.id.optionalsync_ll_syncarea);

		mSyncArea.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Read on every tap, so the branch always reflects the latest saved state.
				final OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();

				if (optionalInfo.hasAccount())
				{
					showConfirm("\u662f\u5426\u6ce8\u9500\u8d26\u53f7\uff0c\u53d6\u6d88\u81ea\u9009\u80a1\u4e91\u540c\u6b65\u529f\u80fd\uff1f", new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Unbinding clears the account, turns sync off, saves, and redraws the
							// labels.
							optionalInfo.setAccount("");
							optionalInfo.setNeedSync(false);
							optionalInfo.save(getContext());

							checkSync();
						}
					});
				}
				else
				{
					UserInfo userInfo = DataModule.getInstance().getUserInfo();
					if (!userInfo.isRegisted())
					{
						// The sync-needed and not-downloaded flags are saved before leaving, so
						// they persist through the registration flow.
						optionalInfo.setNeedSync(true);
						optionalInfo.setHasDownload(false);
						optionalInfo.save(getContext());

						PageIntent registIntent = new PageIntent(OptionalSyncPage.this, TradeRegistPage.class);
						registIntent.setFlags(3);
						Bundle bundle = new Bundle();
						bundle.putString("key_funcid", "0");
						registIntent.setArguments(bundle);
						registIntent.setSupportAnimation(false);
						// Started without a result, so returning from registration does not reach
						// onPageResult here.
						OptionalSyncPage.this.startPage(R.id.ixrira_frame, registIntent);
					}
					else
					{
						if (!userInfo.isLogined())
						{
							optionalInfo.setNeedSync(true);
							optionalInfo.setHasDownload(false);
							optionalInfo.save(getContext());

							PageIntent loginIntent = new PageIntent(OptionalSyncPage.this, TradeLoginPage.class);
							Bundle bundle = new Bundle();
							bundle.putString("key_funcid", "0");
							loginIntent.setArguments(bundle);
							loginIntent.setFlags(3);
							loginIntent.setSupportAnimation(false);
							// Request code 1000 is the one onPageResult checks in order to refresh
							// the labels.
							OptionalSyncPage.this.startPageForResult(R.id.ixrira_frame, loginIntent, 1000);
						}
						else
						{
							// When both user 1 and user 2 are logged in, the dialog lists their
							// main fund accounts in that order, and the tapped index picks the
							// account.
							if (userInfo.isLogined(2) && userInfo.isLogined(1))
							{
								AbstractUserInfo tradeUserInfo = DataModule.getInstance().getUserInfo().getUser(1);
								AbstractUserInfo marginUserInfo = DataModule.getInstance().getUserInfo().getUser(2);

								final String[] accounts = new String[] { tradeUserInfo.getMainFundAccount(), marginUserInfo.getMainFundAccount() };

								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								builder.setTitle("\u8bf7\u9009\u62e9\u8d26\u53f7");

								builder.setItems(accounts, new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Each path that binds an account runs the same sequence:
										// set the account, mark sync needed, clear the download
										// flag, save, request the download for that account, and
										// redraw.
										optionalInfo.setAccount(accounts[which]);
										optionalInfo.setNeedSync(true);
										optionalInfo.setHasDownload(false);
										optionalInfo.save(getContext());

										requestDownloadOptionals(accounts[which]);

										checkSync();
									}
								});

								AlertDialog dlg = builder.create();
								dlg.show();
							}
							else
							{
								// With only one user logged in, that user's account is taken
								// without asking, and user 2 is checked first. If isLogined() is
								// true but neither type 1 nor type 2 is logged in, the tap does
								// nothing.
								if (userInfo.isLogined(2))
								{
									AbstractUserInfo tradeUserInfo = DataModule.getInstance().getUserInfo().getUser(2);
									String account = tradeUserInfo.getMainFundAccount();

									optionalInfo.setAccount(account);
									optionalInfo.setNeedSync(true);
									optionalInfo.setHasDownload(false);
									optionalInfo.save(getContext());

									requestDownloadOptionals(account);

									checkSync();
								}
								else
									if (userInfo.isLogined(1))
								{
									AbstractUserInfo tradeUserInfo = DataModule.getInstance().getUserInfo().getUser(1);

									String account = tradeUserInfo.getMainFundAccount();

									optionalInfo.setAccount(account);
									optionalInfo.setNeedSync(true);
									optionalInfo.setHasDownload(false);
									optionalInfo.save(getContext());

									requestDownloadOptionals(account);

									checkSync();
								}
							}
						}
					}
				}
			}
		});
	}

	@Override
	protected void initData()
	{
		checkSync();
	}

	private void checkSync()
	{
		OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();

		if (optionalInfo.hasAccount())
		{
			mTvAccount.setText("\u8d44\u91d1\u8d26\u53f7:" + optionalInfo.getAccount());
			mTvLoginOrLogout.setText("\u6ce8\u9500");
			mTvHint.setText("\u5df2\u9a8c\u8bc1\u8d26\u53f7");
		}
		else
		{
			mTvAccount.setText("");
			mTvLoginOrLogout.setText("\u9a8c\u8bc1");
			mTvHint.setText("\u672a\u9a8c\u8bc1\u8d26\u53f7");
		}

	}

	@Override
	protected void onPageResume()
	{
		super.onPageResume();

		// Theme colour and selector are reapplied on every resume, so a theme change made
		// elsewhere takes effect on return.
		mTvHint.setTextColor(mTextColor);

		mSyncArea.setBackgroundResource(mItemSelector);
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

	@Override
	protected void onPageResult(int requestCode, int resultCode, Bundle data)
	{
		super.onPageResult(requestCode, resultCode, data);
		// Only the login request triggers a refresh. Other results are passed to the superclass
		// only.
		if (requestCode == 1000)
		{
			// 从交易登陆界面返回
			checkSync();
		}
	}
}
