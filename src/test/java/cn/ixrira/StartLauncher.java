/*
 * Starts the StandInServer on its default port and routes the app's HTTP through it. It then
 * drives SecurityHome through its lifecycle, answers the first-run notice and guide if they
 * appear, and draws the window into a PNG. The server is stopped in the finally block, so a failed
 * run does not keep the port.
 */
package cn.ixrira;

import static cn.ixrira.page.trade.common.StockTrading.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.haitong.R;

import standin.server.StandInServer;

/**
 * The start command (README, "Start"): starts the stand-in server of stubs/ (also the HTTP proxy
 * that takes the app to the stand-in's content hosts), runs SecurityHome
 * under Robolectric from onCreate to the main screen and saves a PNG of the window. A first run
 * shows the risk notice and the guide: it answers them as a user does (agree, then leaf through the guide and enter).
 * Run with: mvn -B test -Dtest=StartLauncher [-Dstart.png=PATH]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLauncher {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT, new File(StandInServer.DEFAULT_DIR));
		server.start();
		server.useAsProxy();
		try {
			// setup() runs onCreate through onResume, so the window exists. idle() then drains the
			// work the start posted, and that work is what puts up the notice dialog.
			ActivityController<SecurityHome> controller = Robolectric.buildActivity(SecurityHome.class).setup();
			SecurityHome home = controller.get();
			idle();
			// Only a shown AlertDialog is answered. On a later run, with the notice already
			// agreed, this check fails and the step is skipped.
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
				agree();
			}
			// find returns null when no guide was added, as on a later run, and the whole block is
			// then skipped.
			ViewPager guide = find(home.findViewById(R.id.ixrira_frame), ViewPager.class);
			if (guide != null) {
				// The pager jumps straight to the last page without the smooth scroll, so the
				// enter button is in place at once for the click below.
				guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
				idle();
				home.findViewById(R.id.guide_tv_enter).performClick();
				idle();
			}
			View decor = home.getWindow().getDecorView();
			// With xhdpi's factor of 2, the 360 by 640 dp screen gives a 720 by 1280 pixel bitmap.
			// The native graphics mode is what makes draw() paint real pixels.
			Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bmp));
			// -Dstart.png sets the output path, and a relative path resolves against the working
			// directory.
			File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("START PNG: " + png);
		} finally {
			server.stop();
		}
	}
}
