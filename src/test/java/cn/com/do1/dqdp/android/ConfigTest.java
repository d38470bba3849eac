/*
 * Robolectric tests of InterfaceManager: loading interface definitions from an XML resource or
 * from the assets file, refusing repeated ids, and running requests by id against a local Server.
 * setUp clears the static definitions and starts a server, so counts start from zero. The tests
 * that send requests call TestSupport.target(server) after loading the definitions and before
 * building the activity.
 */
package cn.com.do1.dqdp.android;

import static cn.com.do1.dqdp.android.TestSupport.box;
import static cn.com.do1.dqdp.android.TestSupport.text;
import static cn.com.do1.dqdp.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.com.do1.dqdp.android.TestSupport.FormActivity;
import cn.com.do1.dqdp.android.TestSupport.Req;
import cn.com.do1.dqdp.android.TestSupport.Server;
import cn.com.do1.dqdp.android.control.InterfaceManager;
import cn.com.do1.dqdp.android.data.HttpDataSource;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Interface definitions from res/xml and from assets, and requests made by interface id.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	private Server server;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetInterfaces();
		server = new Server();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aResourceFileLoadsEveryInterfaceAndRefusesARepeatedId() throws Exception {
		InterfaceManager.initManager(RuntimeEnvironment.getApplication(), R.xml.interfaces);
		// Because of the reset in setUp, the count is exactly the nine definitions in
		// R.xml.interfaces.
		assertEquals(9, InterfaceManager.interfaceMap.size());
		JSONObject login = InterfaceManager.getInterfaceById("login");
		assertEquals("/login", login.getString("path"));
		// Attributes come through as strings in a JSONObject, e.g. the bundler's class name.
		assertEquals("cn.com.do1.dqdp.android.data.JSONBundler", login.getString("bundler"));

		TestSupport.resetInterfaces();
		InterfaceManager.initManager(RuntimeEnvironment.getApplication(), R.xml.duplicate);
		// A repeated id raises a toast but loading goes on, and the first definition, with path
		// /a, is kept.
		assertEquals("存在重复的ID:same", ShadowToast.getTextOfLatestToast());
		assertEquals("/a", InterfaceManager.getInterfaceById("same").getString("path"));
	}

	@Test
	public void theAssetsFileLoadsTheSameWay() throws Exception {
		// The overload without a resource reads the assets file, which holds a single definition.
		InterfaceManager.initManager(RuntimeEnvironment.getApplication());
		assertEquals(1, InterfaceManager.interfaceMap.size());
		assertEquals("post", InterfaceManager.getInterfaceById("assetLogin").getString("method"));
	}

	@Test
	public void requestsByIdAreMadeFromTheDefinition() throws Exception {
		InterfaceManager.initManager(RuntimeEnvironment.getApplication(), R.xml.interfaces);
		TestSupport.target(server);
		// Every path these ids use gets a canned reply, so each run completes.
		server.answer("/login", "{\"code\":0,\"data\":{\"user\":{\"name\":\"李\"}}}");
		server.answer("/query", "{\"code\":0,\"data\":{}}");
		server.answer("/txt", "{}");
		server.answer("/upload", "{}");
		FormActivity activity = Robolectric.buildActivity(FormActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.name)).setText("li");
		// Parameters and result bindings attach to the source and bundler the activity built from
		// the definition, fetched by the same id.
		activity.getDataSourceById("login").bindParam("name", R.id.name);
		activity.getDataBundlerById("login").bind(R.id.out1, "user.name");
		assertEquals("login", activity.getDataBundlerById("login").getId());
		activity.runHttpReq("login");
		Req req = server.take();
		// The login definition posts a form, so the body is name=li.
		assertEquals("POST /login name=li", req.method + " " + req.uri + " " + req.body());
		// The reply's user.name reaches out1 asynchronously.
		waitFor(() -> "李".equals(text(activity, R.id.out1)));

		// The silent run sends a GET and still ends in the success box; the loading box count
		// stays at the one from the login run.
		activity.runHttpReqSilent("query");
		req = server.take();
		assertEquals("GET /query", req.method + " " + req.uri);
		waitFor(() -> "操作成功".equals(box()));
		assertTrue(TestSupport.loadingBoxes().size() == 1);

		activity.getDataSourceById("txt").bindParam("name", R.id.name);
		activity.runHttpReq("txt");
		// txt sends its params as a JSON text body, so the body parses as a JSON object.
		assertEquals("li", new JSONObject(server.take().body()).getString("name"));
		TestSupport.settle();
		File file = File.createTempFile("doc", ".txt");
		activity.getDataSourceById("upload").bindParam("name", "li");
		((HttpDataSource) activity.getDataSourceById("upload")).addParam("doc", file);
		// The upload is sent multipart; HttpHelper turns a File value into a file part, so the
		// body names the temp file.
		activity.runHttpReq("upload");
		assertTrue(server.take().body().contains("filename=\"" + file.getName() + "\""));
		TestSupport.settle();

		activity.getDataBundlerById("provided").bind(R.id.out2, "method");
		// The provided interface is answered without any request reaching the server, and its
		// reply has a method field reading POST.
		activity.runHttpReq("provided");
		waitFor(() -> "POST".equals(text(activity, R.id.out2)));
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void anUnknownTypeMethodOrIdEndsInAToast() throws Exception {
		InterfaceManager.initManager(RuntimeEnvironment.getApplication(), R.xml.interfaces);
		TestSupport.target(server);
		FormActivity activity = Robolectric.buildActivity(FormActivity.class).setup().get();
		activity.runHttpReq("badType");
		// A bad type or method fails while the data source is built, shown as a toast with the
		// 获取数据源错误 prefix.
		assertTrue(ShadowToast.showedToast("获取数据源错误配置的接口类型错误：ftp"));
		activity.runHttpReq("badMethod");
		assertTrue(ShadowToast.showedToast("获取数据源错误配置的HTTP提交方式类型错误：put"));
		activity.runHttpReqSilent("badMethod");
		// The silent run shows only the bare message, without the prefix.
		assertEquals("配置的HTTP提交方式类型错误：put", ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		// An unknown id still ends in a toast for each of the two runs.
		activity.runHttpReq("missing");
		activity.runHttpReqSilent("missing");
		assertTrue(ShadowToast.shownToastCount() >= shown + 2);
	}

	@Test
	public void checkSelfReloadsTheStoredResourceOnTheNextStart() throws Exception {
		InterfaceManager.initManager(RuntimeEnvironment.getApplication(), R.xml.interfaces);
		// After the definitions are cleared, creating an activity loads them again from the
		// resource used last, restoring all nine.
		TestSupport.resetInterfaces();
		Robolectric.buildActivity(FormActivity.class).setup();
		assertEquals(9, InterfaceManager.interfaceMap.size());
	}
}
