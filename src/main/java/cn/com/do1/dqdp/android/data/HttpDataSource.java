/*
 * Sends the parameters collected by BaseDataSource to one URL through an HttpHelper it owns, using
 * the configured HTTP method. Both constructors create the helper and add default headers; callers
 * may then add headers, cookies and an encoding before a request. getDataContext returns the
 * response body, and first lets a bound security provider rewrite the URL from the converted
 * parameters. getJsonData parses that body as a JSONObject. doRequest sends to the plain url and
 * ignores the body, and getImage downloads from the url through the helper.
 */
package cn.com.do1.dqdp.android.data;

import android.graphics.drawable.Drawable;

import cn.com.do1.common.util.xml.JDomXMLUtil;
import cn.com.do1.dqdp.android.common.HttpHelper;
import cn.com.do1.dqdp.android.common.HttpMethodType;
import cn.com.do1.dqdp.android.common.HttpResponseCodeException;
import cn.com.do1.dqdp.android.control.BaseActivity;

import org.json.JSONObject;

public class HttpDataSource extends BaseDataSource implements IDataSource{

	private String url;																					// 提交的URL
	private HttpMethodType methodType;																	// 提交的方式
	private HttpHelper httpHelper;																		// Http工具类
	private boolean isHttps 		= false;															// 是否https

	public HttpDataSource(String id, BaseActivity activity) {
		super(id, activity);
		httpHelper = new HttpHelper();
		// Adds the JSON Accept, XMLHttpRequest and android user-agent headers before any request.
		initHead();
	}
	
	public HttpDataSource(String id, BaseActivity activity, String url, HttpMethodType methodType) {
		super(id, activity);
		this.url = url;
		this.methodType = methodType;
		httpHelper = new HttpHelper();
		initHead();
	}
	
	public void clearHead(){
		// Empties the helper's whole header collection, including the default headers, so any
		// still needed must be added again with addHeader.
		this.httpHelper.getHeaders().clear();
	}
	
	private void initHead() {
		this.httpHelper.addHeader("Accept", "text/json");
		this.httpHelper.addHeader("X-Requested-With", "XMLHttpRequest");
		this.httpHelper.addHeader("user-agent", "android");
	}

	public void addHeader(String key, String value){
		httpHelper.addHeader(key, value);
	}
	
	public void addCookie(String name, String value){
		httpHelper.addCookie(name, value);
	}
	
	public String getEncode(){
		return httpHelper.getEncode();
	}
	
	public void setEncode(String encode){
		httpHelper.setEncode(encode);
	}
	
	/**
	 * 获取请求类型
	 */
	public HttpMethodType getMethodType() {
		return methodType;
	}

	public void setMethodType(HttpMethodType methodType) {
		this.methodType = methodType;
	}
	
	public boolean isHttps() {
		return isHttps;
	}

	public void setHttps(boolean isHttps) {
		this.isHttps = isHttps;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public JSONObject getJsonData() throws Exception, HttpResponseCodeException {
		String str = this.getDataContext();
		// The body must be a JSON object; any other text makes the JSONObject constructor throw.
		return new JSONObject(str);
	}

	@Override
	public JDomXMLUtil getXmlData() {
		return null;
	}

	@Override
	public String getDataContext() throws Exception, HttpResponseCodeException {
		String reqUrl = this.url;
		if(super.getSecurityProvider() != null){
			// Each call rewrites the configured url, which itself stays unchanged.
			reqUrl = super.getSecurityProvider().rewriteUrl(this.url, super.getSecurityProvider().paramConvert(super.getParam()));
		}
		// getParam is the live map, so synParam must run first for view values to be included.
		return this.httpHelper.sendHttp(reqUrl, super.getParam(), methodType);
	}

	@Override
	public void doRequest() throws Exception, HttpResponseCodeException {
		// Unlike getDataContext, the url is never rewritten here, even when a security provider is
		// bound.
		this.httpHelper.sendHttp(url, super.getParam(), methodType);
	}

	@Override
	public Drawable getImage() {
		// Downloads from url as set; the parameters and method type play no part.
		return this.httpHelper.downImage(url);
	}

	@Override
	public Object requestSource() {
		return null;
	}

	public HttpHelper getHelperInstance() {
		return httpHelper;
	}

}
