/*
 * Drives HTTP requests from a form activity against a local test server and checks both what
 * reaches the server and what the user sees. An HttpDataSource reads parameters from the form
 * views and validates them, a parser (DqdpDataParser, JSONParser or ImageParser) reads the answer,
 * and a JSONBundler copies values from it into views by path. Failure cases are shown through
 * message boxes or toasts, and the loading dialog is checked after each request. Later tests cover
 * parcelling, headers, cookies, encoding, a security provider, text and file bodies, BaseActivity
 * helpers and crash reports. setUp builds a fresh server and activity with a default login answer
 * for every test.
 */
package cn.com.do1.dqdp.android;

import static cn.com.do1.dqdp.android.TestSupport.box;
import static cn.com.do1.dqdp.android.TestSupport.loadingBoxes;
import static cn.com.do1.dqdp.android.TestSupport.text;
import static cn.com.do1.dqdp.android.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.RadioButton;

import cn.com.do1.dqdp.android.TestSupport.FormActivity;
import cn.com.do1.dqdp.android.TestSupport.Req;
import cn.com.do1.dqdp.android.TestSupport.Server;
import cn.com.do1.dqdp.android.common.HttpMethodType;
import cn.com.do1.dqdp.android.common.IReqSecurity;
import cn.com.do1.dqdp.android.control.InterfaceManager;
import cn.com.do1.dqdp.android.data.HttpDataSource;
import cn.com.do1.dqdp.android.data.ImageParser;
import cn.com.do1.dqdp.android.data.JSONBundler;
import cn.com.do1.dqdp.android.data.JSONParser;
import cn.com.do1.dqdp.android.data.dqdp.DqdpDataParser;
import cn.com.do1.dqdp.android.exception.CrashHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Requests from an activity: DataReqActivity with HttpDataSource, parsers and bundlers, the
 * message box, BaseActivity's helpers and crash reports.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

	/**
	 * A success answer: code 0 with the user object under "data", which the bundler paths below
	 * read.
	 */
	private static final String ANSWER = "{\"code\":0,\"data\":{\"user\":{\"name\":\"李\",\"city\":\"广州\"}}}";

	private Server server;
	private FormActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetInterfaces();
		server = new Server();
		server.answer("/login", ANSWER);
		activity = Robolectric.buildActivity(FormActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private HttpDataSource source(HttpMethodType type) {
		// The boolean appears to allow an empty value: an empty name is rejected, while an empty
		// phone is still sent. A non-empty phone must match \d+, and the last argument is the
		// field label used in error messages.
		HttpDataSource ds = new HttpDataSource("login", activity, server.url("/login"), type);
		ds.bindParam("name", R.id.name, false, null, "姓名");
		ds.bindParam("phone", R.id.phone, true, "\\d+", "电话");
		return ds;
	}

	private JSONBundler bundler() {
		JSONBundler db = new JSONBundler("login", activity);
		// Paths are relative to the "data" object the parser hands on, so "user.name" reaches the
		// name in ANSWER.
		db.bind(R.id.out1, "user.name");
		db.bind(R.id.out2, "user.city");
		return db;
	}

	private void type(String name, String phone) {
		((EditText) activity.findViewById(R.id.name)).setText(name);
		((EditText) activity.findViewById(R.id.phone)).setText(phone);
	}

	private void waitForCity() throws Exception {
		// The city is filled alongside the name, so once it appears the name can be checked
		// without waiting again.
		waitFor(() -> "广州".equals(text(activity, R.id.out2)));
		assertEquals("李", text(activity, R.id.out1));
	}

	@Test
	public void postAndGetSendTheTypedValuesAndBundleTheAnswer() throws Exception {
		type("li", "123");
		activity.runHttpReq(source(HttpMethodType.POST), bundler(), new DqdpDataParser());
		Req post = server.take();
		assertEquals("POST", post.method);
		assertTrue(post.body().contains("name=li") && post.body().contains("phone=123"));
		waitForCity();
		// One loading dialog was created for the request and is hidden once the answer is bundled.
		assertEquals(1, loadingBoxes().size());
		assertFalse(loadingBoxes().get(0).isShowing());

		type("wang", "456");
		activity.runHttpReq(source(HttpMethodType.GET), bundler(), new DqdpDataParser());
		Req get = server.take();
		assertEquals("GET", get.method);
		assertTrue(get.uri, get.uri.startsWith("/login?") && get.uri.contains("name=wang") && get.uri.contains("phone=456"));
		// settle lets the GET finish before tearDown stops the server.
		TestSupport.settle();
	}

	@Test
	public void anInvalidFieldShowsItsRuleAndSendsNothing() throws Exception {
		type("", "123");
		activity.runHttpReq(source(HttpMethodType.POST), bundler(), new DqdpDataParser());
		// Validation fails before any request: the toast is the label followed by the not-empty
		// message.
		assertEquals("姓名不可为空", ShadowToast.getTextOfLatestToast());

		type("li", "12a");
		activity.runHttpReq(source(HttpMethodType.POST), bundler(), new DqdpDataParser());
		assertEquals("电话格式错误", ShadowToast.getTextOfLatestToast());

		HttpDataSource ds = source(HttpMethodType.POST);
		// A message starting with ":" replaces the generated text; the toast shows only what
		// follows the colon.
		ds.bindParam("phone", R.id.phone, true, "\\d+", ":请输入数字");
		activity.runHttpReq(ds, bundler(), new DqdpDataParser());
		assertEquals("请输入数字", ShadowToast.getTextOfLatestToast());
		// None of the three invalid attempts reached the server.
		assertTrue(server.requests.isEmpty());

		type("li", "");
		activity.runHttpReq(source(HttpMethodType.POST), bundler(), new DqdpDataParser());
		assertTrue(server.take().body().contains("name=li"));
		TestSupport.settle();
	}

	@Test
	public void failuresAndABundlerlessSuccessShowTheirBoxes() throws Exception {
		type("li", "1");
		// A non-zero code shows the answer's desc.
		server.answer("/login", "{\"code\":1,\"desc\":\"用户不存在\"}");
		activity.runHttpReq(source(HttpMethodType.POST), bundler(), new DqdpDataParser());
		waitFor(() -> "用户不存在".equals(box()));

		// An answer with no code at all is also shown as a failure carrying its desc.
		server.answer("/login", "{\"desc\":\"无代码\"}");
		activity.runHttpReq(source(HttpMethodType.POST), bundler(), new DqdpDataParser());
		waitFor(() -> "无代码".equals(box()));

		server.answer("/login", 500, new byte[0]);
		activity.runHttpReq(source(HttpMethodType.POST), bundler(), new DqdpDataParser());
		waitFor(() -> "服务异常，请稍后重试，如果仍有问题请联系管理员".equals(box()));

		server.answer("/login", ANSWER);
		// Without a bundler, a successful answer shows a success box instead.
		activity.runHttpReq(source(HttpMethodType.POST), null, new DqdpDataParser());
		waitFor(() -> "操作成功".equals(box()));

		// With the server stopped, the request fails to connect and the network message is shown;
		// every loading dialog must still end up hidden.
		server.stop();
		activity.runHttpReq(source(HttpMethodType.POST), bundler(), new DqdpDataParser());
		waitFor(() -> "网络无连接".equals(box()));
		for (android.app.Dialog loading : loadingBoxes()) {
			assertFalse(loading.isShowing());
		}

		activity.runs = false;
		activity.runHttpReq(source(HttpMethodType.POST), bundler(), new DqdpDataParser());
		TestSupport.settle();
	}

	@Test
	public void aSilentRequestShowsNoLoadingBox() throws Exception {
		type("li", "1");
		activity.runHttpReqSilent(source(HttpMethodType.POST), bundler(), new DqdpDataParser());
		waitForCity();
		assertTrue(loadingBoxes().isEmpty());
	}

	@Test
	public void anImageAnswerReachesTheBundlerAsADrawable() throws Exception {
		server.answer("/img", 200, TestSupport.png(4, 3));
		final Object[] received = new Object[1];
		// Overriding setData captures the parsed object as it is handed over, without binding it
		// to any view.
		JSONBundler db = new JSONBundler("img", activity) {
			@Override
			public void setData(Object data) {
				received[0] = data;
			}
		};
		activity.runHttpReq(new HttpDataSource("img", activity, server.url("/img"), HttpMethodType.GET), db, new ImageParser());
		waitFor(() -> received[0] != null);
		assertEquals(4, ((Drawable) received[0]).getIntrinsicWidth());

		// The server has no answer for this path, so the image request fails and shows the
		// slow-network message.
		activity.runHttpReq(new HttpDataSource("img", activity, server.url("/missing.png"), HttpMethodType.GET), db, new ImageParser());
		waitFor(() -> "网络加载速度慢，请稍后刷新".equals(box()));
		// Index 1 is the dialog of this second request; index 0 belonged to the first.
		assertFalse(loadingBoxes().get(1).isShowing());
	}

	private static Parcel written(Parcelable parcelable) {
		Parcel parcel = Parcel.obtain();
		parcelable.writeToParcel(parcel, 0);
		// Rewinding to 0 makes the reading constructor start at the first written value instead of
		// the end.
		parcel.setDataPosition(0);
		return parcel;
	}

	@Test
	public void parsersAndBundlersKeepTheirStateThroughAParcel() throws Exception {
		DqdpDataParser dqdp = new DqdpDataParser();
		dqdp.setId("login");
		dqdp.setData(new JSONObject(ANSWER));
		DqdpDataParser dqdpRead = new DqdpDataParser(written(dqdp));
		assertEquals("login", dqdpRead.getId());
		assertEquals("李", dqdpRead.<JSONObject>getAvalibelData().getJSONObject("user").getString("name"));
		JSONParser json = new JSONParser();
		json.setData(new JSONObject(ANSWER));
		assertEquals(0, new JSONParser(written(json)).<JSONObject>getAvalibelData().getInt("code"));
		ImageParser image = new ImageParser();
		image.setData(new BitmapDrawable(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
		assertEquals(3, new ImageParser(written(image)).<Drawable>getAvalibelData().getIntrinsicHeight());
		JSONBundler db = new JSONBundler("login", null);
		db.bind(R.id.out1, "user.name");
		JSONBundler dbRead = new JSONBundler(written(db));
		assertEquals("login", dbRead.getId());
		assertEquals(R.id.out1, dbRead.getBindMap().get("user.name"));

		// A parser with null data is not OK and reports the network error message.
		dqdp.setData(null);
		assertFalse(dqdp.isOK());
		assertEquals("网络异常，未能正确返回数据", dqdp.getErrorMsg());
	}

	@Test
	public void headersCookiesAndEncodingReachTheServer() throws Exception {
		// The answer is encoded in GBK, matching setEncode below, so the bundled text must still
		// read correctly.
		server.answer("/login", 200, ANSWER.getBytes("GBK"));
		type("王", "1");
		HttpDataSource ds = source(HttpMethodType.POST);
		ds.addHeader("X-App", "dqdp");
		ds.addCookie("sid", "42");
		ds.addCookie("lang", "zh");
		ds.setEncode("GBK");
		activity.runHttpReq(ds, bundler(), new DqdpDataParser());
		Req req = server.take();
		assertEquals("dqdp", req.headers.getFirst("X-App"));
		// This header was never added by the test, so the request adds it on its own.
		assertEquals("XMLHttpRequest", req.headers.getFirst("X-Requested-With"));
		// Cookies are joined with "; " in the order they were added.
		assertEquals("sid=42; lang=zh", req.headers.getFirst("Cookie"));
		// The name is percent-encoded from its GBK bytes, not UTF-8.
		assertTrue(req.body(), req.body().contains("name=%CD%F5"));
		waitForCity();

		// After clearHead the custom header is gone from the next request.
		ds.clearHead();
		activity.runHttpReq(ds, bundler(), new DqdpDataParser());
		assertNull(server.take().headers.getFirst("X-App"));
		TestSupport.settle();
	}

	@Test
	public void aSecurityProviderRewritesValuesAndUrl() throws Exception {
		type("li", "1");
		HttpDataSource ds = source(HttpMethodType.POST);
		ds.bindSecurityProvider(new IReqSecurity() {
			// Each value gets "x" appended: "li" is sent as "lix" and "1" as "1x".
			public String secValue(String value) {
				return value + "x";
			}

			public String paramConvert(Map<String, Object> param) {
				// The converted parameter is just the name, already secured, which becomes the
				// sign in the rewritten URL: /login?sign=lix.
				return String.valueOf(param.get("name"));
			}

			public String rewriteUrl(String url, String convertedParam) {
				return url + "?sign=" + convertedParam;
			}
		});
		activity.runHttpReq(ds, bundler(), new DqdpDataParser());
		Req req = server.take();
		assertEquals("/login?sign=lix", req.uri);
		assertTrue(req.body(), req.body().contains("name=lix") && req.body().contains("phone=1x"));
		TestSupport.settle();
		// Running the same source again still gives /login?sign=lix, so neither the URL nor the
		// values pick up the earlier rewrite twice.
		activity.runHttpReq(ds, bundler(), new DqdpDataParser());
		assertEquals("/login?sign=lix", server.take().uri);
		TestSupport.settle();
	}

	@Test
	public void textBodyFileUploadAndSendProvider() throws Exception {
		type("li", "1");
		HttpDataSource txt = source(HttpMethodType.POST);
		// With a text body, the parameters are posted as a JSON object instead of form fields.
		txt.getHelperInstance().postTxtBody = true;
		activity.runHttpReq(txt, bundler(), new DqdpDataParser());
		Req req = server.take();
		assertEquals("li", new org.json.JSONObject(req.body()).getString("name"));
		TestSupport.settle();

		File file = File.createTempFile("upload", ".txt");
		Files.write(file.toPath(), "file-bytes".getBytes());
		// A FILE request sends multipart form data that carries both the file and the ordinary
		// form fields.
		HttpDataSource upload = source(HttpMethodType.FILE);
		upload.addParam("doc", file);
		activity.runHttpReq(upload, bundler(), new DqdpDataParser());
		req = server.take();
		assertTrue(req.headers.getFirst("Content-Type").startsWith("multipart/form-data"));
		assertTrue(req.body().contains("filename=\"" + file.getName() + "\"") && req.body().contains("file-bytes"));
		assertTrue(req.body().contains("name=\"name\"") && req.body().contains("li"));
		TestSupport.settle();

		HttpDataSource provided = source(HttpMethodType.GET);
		// With a send provider set, the request never reaches the server; the bundler reads the
		// parameters and the method from what the provider hands back.
		provided.getHelperInstance().sendProvider = new TestSupport.Provider();
		JSONBundler db = new JSONBundler("login", activity);
		db.bind(R.id.out1, "params.name");
		db.bind(R.id.out2, "method");
		activity.runHttpReq(provided, db, new DqdpDataParser());
		waitFor(() -> "GET".equals(text(activity, R.id.out2)));
		assertEquals("li", text(activity, R.id.out1));
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void baseActivityBindsValuesWiresClicksAndStartsActivities() throws Exception {
		activity.bindValue(R.id.radio1, "a");
		activity.bindValue(R.id.radio2, "b");
		activity.bindValue(R.id.check, "yes");
		((RadioButton) activity.findViewById(R.id.radio2)).setChecked(true);
		// The group's value is the bound value of its checked radio button.
		assertEquals("b", activity.getViewValue(R.id.group));
		assertEquals("a", activity.getViewValue(R.id.radio1));
		assertEquals("yes", activity.getViewValue(R.id.check));
		// A view with no bound value gives null.
		assertNull(activity.getBindValue(R.id.out1));
		((EditText) activity.findViewById(R.id.name)).setText("li");
		assertEquals("li", activity.getViewStringValue(R.id.name));

		activity.findViewById(R.id.button).performClick();
		// Clicks on both views now go to the activity's click handler, which records their ids
		// alongside the button's.
		activity.bindOnclick(R.id.out1, R.id.out2);
		activity.findViewById(R.id.out2).performClick();
		assertEquals(java.util.Arrays.asList(R.id.button, R.id.out2), activity.clicks);

		// Keys and values are parallel arrays and become string extras of the started intent.
		activity.startActivity(FormActivity.class, new String[] { "k1", "k2" }, new String[] { "v1", "v2" });
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FormActivity.class.getName(), started.getComponent().getClassName());
		assertArrayEquals(new String[] { "v1", "v2" }, new String[] { started.getStringExtra("k1"), started.getStringExtra("k2") });
		activity.startActivityForResult(7, FormActivity.class, new String[] { "k" }, new String[] { "v" });
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7, forResult.requestCode);
		assertEquals("v", forResult.intent.getStringExtra("k"));

		assertEquals(activity.findViewById(R.id.root), activity.getRootView());
	}

	@Test
	public void aCrashReportIsKeptAndSentByTheNextStart() throws Exception {
		final Throwable[] handedOn = new Throwable[1];
		// The default handler is set before the activity is built; the crash must still reach it
		// after a report is written.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
		activity = Robolectric.buildActivity(FormActivity.class).setup().get();
		IllegalStateException crash = new IllegalStateException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(crash, handedOn[0]);
		// The crash left exactly one report file in the app's files directory.
		File[] reports = activity.getFilesDir().listFiles();
		assertEquals(1, reports.length);

		// With no interfaces loaded for this activity, sending the old reports leaves the file in
		// place.
		CrashHandler.getInstance().sendPreviousReportsToServer();
		assertTrue(reports[0].exists());

		InterfaceManager.initManager(activity, R.xml.interfaces);
		TestSupport.target(server);
		server.answer("/crash", "{}");
		// Once interfaces point at the server, the next activity start posts the report to /crash
		// and then deletes the file.
		Robolectric.buildActivity(FormActivity.class).setup();
		Req req = server.take();
		assertEquals("/crash", req.uri);
		assertTrue(req.body().contains("boom"));
		waitFor(() -> !reports[0].exists());
	}
}
