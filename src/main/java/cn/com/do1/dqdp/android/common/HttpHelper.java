/*
 * Sends GET, form POST, JSON-body POST or multipart requests through Apache HttpClient and returns
 * the reply body decoded with encode. sendHttp turns params into a request. execute then adds the
 * stored headers and one combined Cookie header, sets both timeouts, and rejects any status other
 * than 200. downImage reuses execute to fetch images. The header and cookie maps persist on the
 * instance, so every later request made with it carries them. When sendProvider is set, sendHttp
 * hands the whole call to it and none of the network path runs.
 */
package cn.com.do1.dqdp.android.common;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Http工具类: 带上头和cookie发送请求, 状态码不是200时抛出HttpResponseCodeException
 */
public class HttpHelper {

	/**
	 * Connect and read timeout in milliseconds; a read timeout arrives as SocketTimeoutException.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Insertion-ordered, so headers reach each request in the order they were added; adding a key
	 * again replaces its value.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private Map<String, String> cookies = new LinkedHashMap<String, String>();
	private String encode = "UTF-8";
	/**
	 * POST时将参数作为一个JSON对象放在文本体中
	 */
	public boolean postTxtBody = false;
	/**
	 * 设置后由它代替网络发送请求
	 */
	public IHttpSendProvider sendProvider;

	public void addHeader(String key, String value) {
		headers.put(key, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * 在Cookie头中发送
	 */
	public void addCookie(String name, String value) {
		cookies.put(name, value);
	}

	/**
	 * 参数和应答的字符集
	 */
	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	/**
	 * 发送请求, 返回应答内容
	 */
	public String sendHttp(String url, Map<String, Object> params, HttpMethodType type) throws Exception {
		// The provider gets the raw params and type only; headers, cookies, encode and postTxtBody
		// are not applied on this path.
		if (sendProvider != null) {
			return sendProvider.sendHttp(url, params, type);
		}
		// Every value becomes text through String.valueOf, so a null value is sent as the word
		// null and a File as its path; the FILE branch builds its parts from params again instead
		// of using these pairs.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), String.valueOf(param.getValue())));
		}
		HttpUriRequest request;
		if (type == HttpMethodType.GET) {
			// Joins with ? or & depending on whether url already has a query, e.g. /q?a=1 with b=2
			// gives /q?a=1&b=2; with no params the url is used unchanged.
			request = new HttpGet(pairs.isEmpty() ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(pairs, encode));
		} else {
			HttpPost post = new HttpPost(url);
			// A FILE request is always multipart, even when postTxtBody is set.
			if (type == HttpMethodType.FILE) {
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(encode));
				for (Map.Entry<String, Object> param : params.entrySet()) {
					Object value = param.getValue();
					// File values become file parts and every other value becomes a text part in
					// encode.
					entity.addPart(param.getKey(), value instanceof File ? new FileBody((File) value)
							: new StringBody(String.valueOf(value), Charset.forName(encode)));
				}
				post.setEntity(entity);
			} else if (postTxtBody) {
				// Built from params rather than pairs, so numbers and booleans keep their JSON
				// types instead of becoming strings.
				post.setEntity(new StringEntity(new JSONObject(params).toString(), encode));
			} else {
				post.setEntity(new UrlEncodedFormEntity(pairs, encode));
			}
			request = post;
		}
		// Only reached for status 200, since execute throws for any other code.
		return EntityUtils.toString(execute(request), encode);
	}

	/**
	 * 下载图片, 失败时抛出RuntimeException
	 */
	public Drawable downImage(String url) {
		try {
			// Any failure, including a non-200 status from execute, is wrapped in the
			// RuntimeException below.
			InputStream in = execute(new HttpGet(url)).getContent();
			try {
				// createFromStream can return null for bytes it cannot decode, so a null result is
				// possible without an exception.
				return Drawable.createFromStream(in, url);
			} finally {
				// The stream is closed whether or not decoding succeeded.
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("下载图片失败:" + url, e);
		}
	}

	private HttpEntity execute(HttpUriRequest request) throws Exception {
		for (Map.Entry<String, String> header : headers.entrySet()) {
			request.addHeader(header.getKey(), header.getValue());
		}
		if (!cookies.isEmpty()) {
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> entry : cookies.entrySet()) {
				// Joins entries as name=value separated by a semicolon and space, e.g. a=1 and b=2
				// give a=1; b=2.
				cookie.append(cookie.length() == 0 ? "" : "; ").append(entry.getKey()).append('=').append(entry.getValue());
			}
			request.addHeader("Cookie", cookie.toString());
		}
		// A new client per request, so no connection or cookie store is shared between calls;
		// cookies travel only through the header built above.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		HttpResponse response = client.execute(request);
		int code = response.getStatusLine().getStatusCode();
		// Any other code, e.g. 204 or 404, ends in HttpResponseCodeException holding the code as
		// text.
		if (code != 200) {
			throw new HttpResponseCodeException(String.valueOf(code));
		}
		return response.getEntity();
	}
}
