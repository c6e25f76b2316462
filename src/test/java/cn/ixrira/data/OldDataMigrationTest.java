/*
 * Builds the old DAZHIHUI SQLite database by hand, with its key/data table holding records in the
 * old string-array encoding. It then starts SecurityHome and checks that the phone number, the
 * trade accounts and the screen setting arrive in UserInfo and DataModule. The database has to
 * exist before the activity starts, because the start is what takes the data over. The @After hook
 * cancels the guides that the start opened, so they do not reach the next test.
 */
package cn.ixrira.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.ixrira.SecurityHome;

import com.gallenia.libs.guide.GuideShowingFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The first start takes over the old app's saved data (its DAZHIHUI records, read through
 * old.Storage and RmsAdapter): the security phone number, the trade login accounts and the
 * screen setting.
 */
@RunWith(RobolectricTestRunner.class)
public class OldDataMigrationTest {

	/** The old records' string arrays: a short count, then the strings. */
	private static void writeStrings(DataOutputStream dos, String... strs) throws Exception {
		dos.writeShort(strs.length);
		for (String s : strs) {
			dos.writeUTF(s);
		}
	}

	/**
	 * One string array as a record: strings("x") gives the short 1, then "x" as writeUTF's 2-byte
	 * length followed by its bytes.
	 */
	private static byte[] strings(String... strs) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writeStrings(new DataOutputStream(bytes), strs);
		return bytes.toByteArray();
	}

	/**
	 * A table of rows: a short row count, then each row as a string array, so three rows begin
	 * with the short 3.
	 */
	private static byte[] rows(String[]... rows) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		dos.writeShort(rows.length);
		for (String[] row : rows) {
			writeStrings(dos, row);
		}
		return bytes.toByteArray();
	}

	/**
	 * Byte arrays go in as blobs. Any other value is cast to Integer, so an object of another type
	 * would throw a ClassCastException.
	 */
	private static void put(SQLiteDatabase db, String key, Object data) {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		if (data instanceof byte[]) {
			cv.put("data", (byte[]) data);
		} else {
			cv.put("data", (Integer) data);
		}
		db.insert("dzh_table", null, cv);
	}

	private static List<String> accounts(int loginType) {
		List<String> accounts = new ArrayList<String>();
		for (LoginAccountInfo la : UserInfo.getInstance().getUser(loginType).getLoginAccounts()) {
			accounts.add(la.getAccount() + "/" + la.getAccountType());
		}
		return accounts;
	}

	@Test
	public void firstStartTakesOverTheOldAppsData() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = context.openOrCreateDatabase("DAZHIHUI", Context.MODE_PRIVATE, null);
		db.execSQL("create table dzh_table (_id integer primary key autoincrement, key text not null, data text not null)");
		db.setVersion(2);
		// As the asserts read the rows: a channel, the account, the login account and a type. The
		// first two rows have type 1 and the third has type 2.
		put(db, "ENTRUST_ACCOUNTS", rows(new String[] { "0", "31000001", "A31000001", "1", "", "" },
				new String[] { "1", "32000002", "B32000002", "1", "", "" },
				new String[] { "0", "33000003", "C33000003", "2", "", "" }));
		put(db, "MOBILE_ACCOUNT_QUANSHANG", strings("13812345678"));
		put(db, "SCREEN_ON_OR_OFF", 0);
		db.close();

		Robolectric.buildActivity(SecurityHome.class).setup();
		// Five one-second steps of the main looper let the delayed start-up work run, so the
		// taken-over data is in place before the asserts.
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}

		assertEquals("13812345678", UserInfo.getInstance().getClientMobile());
		// accounts of type 1 only: channel 1 to the margin user, the others to the normal one
		assertEquals(List.of("A31000001/4"), accounts(UserInfo.LOGIN_TRADE));
		assertEquals(List.of("B32000002/4"), accounts(UserInfo.LOGIN_MARGIN));
		// The stored screen value 0 yields G_KEEP_SCREEN_ON set to true, and the quote config
		// records that the old data was loaded.
		assertTrue(DataModule.G_KEEP_SCREEN_ON);
		assertTrue(DataModule.getInstance().getQuoteConfig().hasLoadOldData());
	}

	@After
	public void closeGuides() {
		GuideShowingFactory.getInstance(null).cancelAll();
	}
}
