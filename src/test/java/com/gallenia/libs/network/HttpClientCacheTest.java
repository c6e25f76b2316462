/*
 * Tests HttpClient's HTTP cache and the parceling of request models. A local HttpServer on a free
 * port answers /news with a 200, an ETag of "v1" and a numbered body. It answers 304 when the
 * request's If-None-Match is exactly "v1". Every received If-None-Match value is kept in
 * ifNoneMatch. fetch sends a text request with the HTTP cache type and runs the Robolectric main
 * looper until the Recorder sees onRequestFinish. The parcel test writes models into a Parcel and
 * reads them back through their CREATOR.
 */
package com.gallenia.libs.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.gallenia.libs.db.GalDBHelper;
import com.gallenia.libs.network.model.AbstractModel;
import com.gallenia.libs.network.model.DataModel;
import com.gallenia.libs.network.model.HttpModel;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * HttpClient's HTTP cache against a local server on 127.0.0.1: the first answer is stored with its
 * ETag, the next request is conditional, and the server's 304 is answered from the stored copy.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientCacheTest {

	/**
	 * Created before each test and stopped after it, so each test gets its own port.
	 */
	private HttpServer server;
	/**
	 * One entry per request that reaches /news, in arrival order; a request without the header
	 * adds null. Its size also numbers the response body.
	 */
	private final List<String> ifNoneMatch = new ArrayList<String>();
	private String url;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the second 0 asks for the default backlog.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/news", exchange -> {
			String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
			ifNoneMatch.add(tag);
			// Only the exact quoted tag matches; a missing or different value gets a full answer.
			if ("\"v1\"".equals(tag)) {
				// A length of -1 sends no body, as a 304 has none.
				exchange.sendResponseHeaders(304, -1);
			} else {
				// The size is read after the add above, so the first request yields "news1" and
				// the third "news3".
				byte[] body = ("news" + ifNoneMatch.size()).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("ETag", "\"v1\"");
				exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		// Built after start so that getAddress reports the port actually bound.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Turns callbacks into "net:", "cache:" or "fail:" strings so one assertion checks the whole
	 * sequence; finished ends the wait in fetch.
	 */
	private static class Recorder extends HttpTextResponseHandler {
		final List<String> events = new ArrayList<String>();
		boolean finished;

		@Override
		public void onRequestSuccess(HttpModel param, String data) {
			events.add("net:" + data);
		}

		@Override
		public void onRequestSuccessFromCache(HttpModel param, String data) {
			events.add("cache:" + data);
		}

		@Override
		public void onRequestFailure(int statusCode, String reason) {
			events.add("fail:" + statusCode);
		}

		@Override
		public void onRequestFinish() {
			finished = true;
		}
	}

	/**
	 * Each call uses a new model and Recorder, so events hold only this request's callbacks.
	 */
	private Recorder fetch(HttpClient client) throws InterruptedException {
		HttpModel model = new HttpModel(url);
		model.setCacheType(AbstractModel.CACHE_TYPE_HTTP);
		Recorder recorder = new Recorder();
		client.requestTextData(model, recorder);
		long end = System.currentTimeMillis() + 10000;
		// Runs the main looper every 10 ms for up to 10 seconds so callbacks posted to it can run.
		while (!recorder.finished && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue("request finished", recorder.finished);
		return recorder;
	}

	@Test
	public void notModifiedAnswerIsServedFromTheStoredCopy() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		HttpClient client = new HttpClient(context);
		// Precondition: no stored entry for this URL yet, so the first request is unconditional.
		assertFalse(GalDBHelper.getInstance(context).existURL(url));

		assertEquals(List.of("net:news1"), fetch(client).events);
		// The stored record keeps the ETag with its quotes, exactly as the server sent it.
		assertEquals("\"v1\"", GalDBHelper.getInstance(context).getURL(url).getETag());

		// The second request carries "v1", the server answers 304, and the handler gets the stored
		// body through the cache callback.
		assertEquals(List.of("cache:news1"), fetch(client).events);
		// String.valueOf turns the first request's missing header into "null"; exactly two
		// requests reached the server.
		assertEquals(List.of("null", "\"v1\""), ifNoneMatch.stream().map(String::valueOf).toList());

		// cleared: the next request is unconditional again and gets a fresh answer
		GalDBHelper.getInstance(context).clear();
		// This third request reaches the server, so ifNoneMatch has three entries and the body is
		// "news3".
		assertEquals(List.of("net:news3"), fetch(client).events);
	}

	@Test
	public void modelsKeepTheirDelayAndRepeatsThroughAParcel() {
		DataModel model = new DataModel(12);
		model.setCacheType(AbstractModel.CACHE_TYPE_MEMORY);
		model.setDelayedTime(3000);
		model.setRepeatTimes(2);
		Parcel parcel = Parcel.obtain();
		model.writeToParcel(parcel, 0);
		// Rewinds to the start so reading begins at the first written value.
		parcel.setDataPosition(0);
		DataModel copy = DataModel.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(12, copy.getRequestType());
		assertEquals(AbstractModel.CACHE_TYPE_MEMORY, copy.getCacheType());
		assertEquals(3000, copy.getDelayedTime());
		assertEquals(2, copy.getRepeatTimes());
		// The host is never contacted; the model is only parceled.
		HttpModel http = new HttpModel("http://news.example/list");
		http.setDelayedTime(3000);
		http.setRepeatTimes(2);
		parcel = Parcel.obtain();
		http.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		HttpModel httpCopy = HttpModel.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals("http://news.example/list", httpCopy.getSourceUrl());
		assertEquals(3000, httpCopy.getDelayedTime());
		assertEquals(2, httpCopy.getRepeatTimes());
	}
}
