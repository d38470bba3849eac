/*
 * Checked exception HttpHelper throws for a non-200 status; it keeps the code as a string for
 * callers and puts it in the message.
 */
package cn.com.do1.dqdp.android.common;

/**
 * HTTP状态码不是200时抛出
 */
public class HttpResponseCodeException extends Exception {

	private static final long serialVersionUID = 1L;

	private String code;

	public HttpResponseCodeException(String code) {
		super("HTTP状态码:" + code);
		this.code = code;
	}

	/**
	 * 状态码的文字
	 */
	public String getCode() {
		return code;
	}
}
