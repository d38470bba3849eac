/*
 * Helpers for the Robolectric tests. Server runs a JDK HttpServer on a free loopback port, queues
 * each request it receives and replies from a table keyed by path. waitFor and settle drive the
 * main looper until a condition holds. The other helpers read dialogs and views, clear or retarget
 * InterfaceManager's static definitions, and supply an activity and a send provider that record or
 * echo what they get. A test sets its answers before the code under test sends, then takes the
 * requests in the order they arrived.
 */
package cn.com.do1.dqdp.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import cn.com.do1.dqdp.android.common.HttpMethodType;
import cn.com.do1.dqdp.android.common.IHttpSendProvider;
import cn.com.do1.dqdp.android.control.DataReqActivity;
import cn.com.do1.dqdp.android.control.InterfaceManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Helpers shared by the tests: an HTTP server on 127.0.0.1 at an ephemeral port, a wait loop that
 * runs the main looper, and an activity on the form layout.
 */
public class TestSupport {

	/** One request as the server received it. */
	public static class Req {
		public String method;
		public String uri;
		public Headers headers;
		public byte[] body;

		/**
		 * readAllBytes always gives an array, so body is never null for a recorded request.
		 */
		public String body() {
			return new String(body, java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** Answers per path; unknown paths get 404. */
	public static class Server {
		public final BlockingQueue<Req> requests = new LinkedBlockingQueue<Req>();
		/**
		 * Maps a path to {status, body}; it is a concurrent map because the server thread reads it
		 * while the test thread writes it.
		 */
		private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
		private final HttpServer http;

		public Server() throws Exception {
			// Port 0 picks a free port, which url reads back; a backlog of 0 means the system
			// default.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", exchange -> {
				Req req = new Req();
				req.method = exchange.getRequestMethod();
				// The raw path and raw query are kept, so tests compare the URI still
				// percent-encoded.
				req.uri = exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
				req.headers = exchange.getRequestHeaders();
				req.body = exchange.getRequestBody().readAllBytes();
				requests.add(req);
				// The lookup uses the decoded path without the query, so one answer covers any
				// query string on that path; a path with no answer gets 404 and an empty body.
				Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] { 404, new byte[0] });
				byte[] body = (byte[]) answer[1];
				// A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
				// body of unknown length.
				exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			// No executor is set, so exchanges are handled one at a time on the server's own
			// thread.
			http.start();
		}

		public String url(String path) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}

		public void answer(String path, int status, byte[] body) {
			answers.put(path, new Object[] { status, body });
		}

		public void answer(String path, String json) {
			answer(path, 200, json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}

		public Req take() throws Exception {
			// Fails after ten seconds, so a request that never comes fails the test instead of
			// hanging it.
			Req req = requests.poll(10, java.util.concurrent.TimeUnit.SECONDS);
			if (req == null) {
				fail("no request reached the server");
			}
			return req;
		}

		public void stop() {
			// A delay of 0 closes at once, without waiting for exchanges in progress.
			http.stop(0);
		}
	}

	/** Runs the main looper until cond holds, for at most 10 seconds. */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle runs every task due on the main looper, so callbacks that the code under test
			// posted there have run before cond is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			// The deadline is checked after cond, so a condition that holds at the deadline still
			// passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** A PNG image of w x h pixels. */
	public static byte[] png(int w, int h) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// New BufferedImage pixels are zero, so the image is all black.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The message of the box shown now, or null. */
	public static String box() {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest dialog is looked at, and only while it is still showing.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	/** The loading boxes shown so far. */
	public static List<android.app.Dialog> loadingBoxes() {
		List<android.app.Dialog> boxes = new ArrayList<android.app.Dialog>();
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			// Loading boxes are recognised by their message text alone; every shown dialog is
			// expected to be an AlertDialog.
			if ("正在加载,请稍后...".equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()))) {
				boxes.add(dialog);
			}
		}
		return boxes;
	}

	/** Waits until no loading box is showing, that is until the requests started have ended. */
	public static void settle() throws Exception {
		// noneMatch is also true for an empty list, so settle returns at once if no loading box
		// was ever shown.
		waitFor(() -> loadingBoxes().stream().noneMatch(android.app.Dialog::isShowing));
	}

	/** The text of a TextView. */
	public static String text(android.app.Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	/** Empties the interface definitions, as after a restart of the process. */
	public static void resetInterfaces() {
		// Both static fields are cleared, so a test does not see definitions or a preference left
		// by an earlier test.
		InterfaceManager.interfaceMap.clear();
		InterfaceManager.prefer = null;
	}

	/** Points every loaded interface at the server. */
	public static void target(Server server) throws Exception {
		for (JSONObject definition : InterfaceManager.interfaceMap.values()) {
			// Rewrites target in place on the stored JSON objects, so it must run after the
			// definitions are loaded; url("") gives the server's base address.
			definition.put("target", server.url(""));
		}
	}

	/** An activity on the form layout that records its clicks. */
	public static class FormActivity extends DataReqActivity {
		/**
		 * View ids in the order they were clicked; onClick records them and does nothing else.
		 */
		public final List<Integer> clicks = new ArrayList<Integer>();
		/** What canRun answers. */
		public boolean runs = true;

		@Override
		public boolean canRun(cn.com.do1.dqdp.android.data.IDataSource dataSource) {
			// A test sets runs to false to make canRun refuse.
			return runs;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.form);
		}

		@Override
		public void onClick(View view) {
			clicks.add(view.getId());
		}
	}

	/** A send provider that answers with what it was given. */
	public static class Provider implements IHttpSendProvider {
		@Override
		public String sendHttp(String url, Map<String, Object> params, HttpMethodType methodType) throws Exception {
			// Answers code 0, with data echoing the url, the method name and the params as JSON,
			// so a test can check what the caller passed without any network.
			return new JSONObject().put("code", 0).put("data", new JSONObject().put("url", url).put("method", methodType.name()).put("params", new JSONObject(params))).toString();
		}
	}
}
