/*
 * Points ConfigInfo.G_SERVERLIST at a StandInServer on a free port, starts ServerManager's
 * download and pumps the main looper until the listener reports the end. It then checks that
 * exactly one list came back, that the list names this server's port, and that the SMS site was
 * set from it. The static list is put back in finally because other tests read it too.
 */
package cn.ixrira.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.ixrira.data.pkg.sms.ServerListPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;

/**
 * The server list downloaded from ConfigInfo's address (the stand-in server on 127.0.0.1) through
 * HttpClient's binary request, then read into the sites.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListDownloadTest {

	@Test
	public void serverListIsDownloadedFromTheConfiguredAddress() throws Exception {
		// Port 0 lets the system pick a free port, and getPort() reads the one chosen after
		// start().
		StandInServer server = new StandInServer(0, new File(StandInServer.DEFAULT_DIR));
		server.start();
		String[] configured = ConfigInfo.G_SERVERLIST;
		try {
			ConfigInfo.G_SERVERLIST = new String[] { "http://127.0.0.1:" + server.getPort() + "/" };
			Context context = RuntimeEnvironment.getApplication();
			final List<String> lists = new ArrayList<String>();
			// One-element arrays let the anonymous listener write results that the test method can
			// read.
			final boolean[] finished = { false };
			ServerManager manager = ServerManager.getInstance(context);
			manager.setOnUpdateServerListListener(new ServerManager.OnUpdateServerListListener() {
				public void onUpdateStart() {
				}

				public void onUpdateServerList(ServerListPackage pkg) {
					lists.add(pkg.getServerList());
				}

				public void onUpdateFinish() {
					finished[0] = true;
				}
			});
			manager.startDownloadServerList();
			long end = System.currentTimeMillis() + 10000;
			// The listener's calls arrive through the main looper, so the loop idles it every 10
			// ms for at most 10 seconds. If time runs out, finished stays false and the size check
			// fails.
			while (!finished[0] && System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}

			assertEquals(1, lists.size());
			assertTrue(lists.get(0), lists.get(0).contains("\"127.0.0.1:" + server.getPort() + "\""));
			assertTrue(ServerInfo.SITE_SMS.mSiteAddress.startsWith("127.0.0.1:"));
		} finally {
			ConfigInfo.G_SERVERLIST = configured;
			server.stop();
		}
	}
}
