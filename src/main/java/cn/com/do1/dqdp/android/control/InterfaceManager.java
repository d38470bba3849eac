/*
 * Loads interface definitions from XML into a static map keyed by id, then builds data sources,
 * bundlers and parsers from those entries by reflection. The attributes of each interface element
 * become a JSONObject; when read from an XML resource, attributes that reference resources are
 * resolved to strings. initManager(Context) reads the same elements from an assets file through a
 * SAX handler instead. The first resource id is stored in shared preferences so that checkSelf can
 * reload the map after it has been emptied. Loading runs only while the map is empty.
 */
package cn.com.do1.dqdp.android.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.widget.Toast;

import cn.com.do1.common.util.AssertUtil;
import cn.com.do1.dqdp.android.common.HttpMethodType;
import cn.com.do1.dqdp.android.common.IHttpSendProvider;
import cn.com.do1.dqdp.android.data.HttpDataSource;
import cn.com.do1.dqdp.android.data.IDataBundler;
import cn.com.do1.dqdp.android.data.IDataParser;
import cn.com.do1.dqdp.android.data.IDataSource;
import cn.com.do1.dqdp.android.exception.BaseException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

public class InterfaceManager {
	/**
	 * Filled by both loaders. A repeated id within the map raises SAXException, and
	 * getInterfaceById returns null for unknown ids.
	 */
	public static Map<String, JSONObject> interfaceMap = new HashMap<String, JSONObject>();
	private static final String cfgName = "interface_cfg_file_id";
	public static SharedPreferences prefer;

	/**
	 * 接口配置文件生成函数
	 * 
	 * @param ctx
	 *            上下文环境
	 * @param cfgFileId
	 *            从R类中传入
	 */
	public static void initManager(Context ctx, int cfgFileId) {
		// 当为不空时不再执行初始化
		if (!interfaceMap.isEmpty())
			return;
		prefer = ctx.getSharedPreferences("dqdp_config_interface", Context.MODE_PRIVATE);
		// checkDB reads prefer, so it must run after prefer is assigned above.
		checkDB(ctx, cfgFileId);

		try {
			// 加载配置
			parseInterface(ctx, cfgFileId);
		} catch (Exception e) {
			Log.e("dqdp-android", e.getMessage(), e);
			Toast.makeText(ctx, e.getMessage(), 3000).show();
		}
	}

	public static void initManager(Context ctx) {
		if (!interfaceMap.isEmpty())
			return;
		prefer = ctx.getSharedPreferences("dqdp_config_interface", Context.MODE_PRIVATE);
		InputStream is = null;
		try {
			is = ctx.getAssets().open("dqdp_interface.xml");
		} catch (IOException e) {
			Log.e("dqdp-android", "assets目录下没有dqdp_interface.xml配置文件");
			return;
		}
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser saxParser = spf.newSAXParser();
			DqdpConfigHandler handler = new DqdpConfigHandler();
			saxParser.parse(is, handler);
		} catch (Exception e) {
			Log.e("dqdp-android", e.getMessage(), e);
			Toast.makeText(ctx, e.getMessage(), 3000).show();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * 接口配置文件生成函数
	 * 
	 * @param ctx
	 *            上下文环境
	 * @param cfgFileId
	 *            从R类中传入
	 */
	public static void parseInterface(Context ctx, int cfgFileId)
			throws SAXException, XmlPullParserException, IOException {

		// Pull-parser loop: each pass checks the current event and advances with next at the end,
		// until END_DOCUMENT.
		XmlResourceParser xrp = ctx.getResources().getXml(cfgFileId);

		while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
			if (xrp.getEventType() == XmlResourceParser.START_TAG) {
				String tagname = xrp.getName();

				if ("interface".equals(tagname)) {
					JSONObject jsonObject = new JSONObject();
					// An entry without an id attribute is stored under the empty string, so a
					// second entry without an id fails the duplicate check.
					String id = "";
					try {
						int attrLength = xrp.getAttributeCount();
						for (int i = 0; i < attrLength; i++) {
							String name = xrp.getAttributeName(i);
							// This call returns the default 0 when an attribute is not a resource
							// reference. Otherwise, for example with target="@string/x", the
							// nonzero id is resolved through getString.
							int rid = xrp
									.getAttributeResourceValue(null, name, 0);
							String value = null;
							if (rid == 0) {
								// not resource
								value = xrp.getAttributeValue(i);
							} else {
								// resource
								value = ctx.getResources().getString(rid);
							}
							jsonObject.put(name, value);
							if ("id".equals(name))
								id = value;
						}
						if (interfaceMap.containsKey(id))
							throw new SAXException("存在重复的ID:" + id);
						interfaceMap.put(id, jsonObject);
					} catch (JSONException e) {
						throw new SAXException("解析dqdp-android-config时发生错误，错误行是"
								+ id, e);
					}
				}

			}
			xrp.next();
		}
		xrp.close();

	}

	public static JSONObject getInterfaceById(String id) {
		return interfaceMap.get(id);
	}

	public static IDataSource getDataSourceById(String id, BaseActivity ctx)
			throws JSONException, BaseException, ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		JSONObject interfaceObj = getInterfaceById(id);
		if ("http".equals(interfaceObj.get("type"))) {
			// The request address is target followed by path; optString yields an empty string
			// when path is absent, so target "T" alone gives "T".
			HttpDataSource ds = new HttpDataSource(interfaceObj
					.getString("id"), ctx, interfaceObj.getString("target")
					+ interfaceObj.optString("path"),
					getHttpMethod(interfaceObj.getString("method")));

			// postTxt matches "true" case-insensitively; any other value leaves the helper's
			// default.
			if ("true".equalsIgnoreCase(interfaceObj.optString("postTxt"))) {
				ds.getHelperInstance().postTxtBody = true;
			}
			if (!AssertUtil.isEmpty(interfaceObj.optString("sendProvider"))) {
				@SuppressWarnings("unchecked")
				Class cls = Class.forName(interfaceObj.optString("sendProvider"));
				ds.getHelperInstance().sendProvider = (IHttpSendProvider) cls.newInstance();
			}
			return ds;
		} else {
			throw new BaseException("配置的接口类型错误：" + interfaceObj.get("type"));
		}
	}

	@SuppressWarnings("unchecked")
	public static IDataBundler getDataBundlerById(String id, BaseActivity ctx)
			throws JSONException, BaseException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, InstantiationException {
		JSONObject interfaceObj = InterfaceManager.getInterfaceById(id);
		// Returns null when no bundler is configured, so callers must handle a missing bundler.
		if (AssertUtil.isEmpty(interfaceObj.optString("bundler"))) {
			return null;
		}
		Class cls = Class.forName(interfaceObj.getString("bundler"));
		// Bundler classes must declare a public (String, BaseActivity) constructor; it receives
		// the interface id and the calling activity.
		Constructor construct = cls.getConstructor(String.class,
				BaseActivity.class);
		return (IDataBundler) construct.newInstance(interfaceObj
				.getString("id"), ctx);

	}

	@SuppressWarnings("unchecked")
	public static IDataParser getDataParserById(String id, BaseActivity ctx)
			throws JSONException, BaseException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, InstantiationException {
		JSONObject interfaceObj = InterfaceManager.getInterfaceById(id);
		// Unlike bundler, parser is required: getString throws JSONException when it is missing,
		// and the class needs a no-argument constructor.
		Class cls = Class.forName(interfaceObj.getString("parser"));
		IDataParser parser = (IDataParser) cls.newInstance();
		parser.setId(interfaceObj.getString("id"));
		return parser;
	}

	private static HttpMethodType getHttpMethod(String text)
			throws BaseException {
		// Matching is case-sensitive, so only lowercase "post", "get" and "file" are accepted.
		if ("post".equals(text)) {
			return HttpMethodType.POST;
		} else if ("get".equals(text)) {
			return HttpMethodType.GET;
		} else if ("file".equals(text)) {
			return HttpMethodType.FILE;
		} else {
			throw new BaseException("配置的HTTP提交方式类型错误：" + text);
		}
	}

	private static class DqdpConfigHandler extends DefaultHandler {

		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			// localName is used because the factory is namespace-aware. The logic mirrors
			// parseInterface but stores raw attribute values without resolving resources.
			if ("interface".equals(localName)) {
				JSONObject jsonObject = new JSONObject();
				String id = "";
				try {
					for (int i = 0; i < atts.getLength(); i++) {
						jsonObject.put(atts.getLocalName(i), atts.getValue(i));
						if ("id".equals(atts.getLocalName(i)))
							id = atts.getValue(i);
					}
					if (interfaceMap.containsKey(id))
						throw new SAXException("存在重复的ID:" + id);
					interfaceMap.put(id, jsonObject);
				} catch (JSONException e) {
					throw new SAXException("解析dqdp-android-config时发生错误，错误行是" + id, e);
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {

		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {

		}
	}

	/**
	 * 重新检测是否存在，如果不存在重新赋值
	 */
	public static void checkSelf(Context ctx) {
		if (interfaceMap.isEmpty()) {
			if (prefer == null) {
				prefer = ctx.getSharedPreferences("dqdp_config_interface", Context.MODE_PRIVATE);
			}
			// Gives 0 when initManager(Context, int) has never stored a resource id.
			int rid = prefer.getInt(cfgName, 0);
			InterfaceManager.initManager(ctx, rid);
		}
	}

	private static void checkDB(Context ctx, int cfgFileId) {
		Log.i("dqdp-android", "*********interface id is:" + prefer.getInt(cfgName, 0));
		// Only the first id is stored; later calls with a different id leave the saved value
		// unchanged.
		if (prefer.getInt(cfgName, 0) == 0) {
			SharedPreferences.Editor edit = prefer.edit();
			edit.putInt(cfgName, cfgFileId);
			edit.commit();
		}
	}
}
