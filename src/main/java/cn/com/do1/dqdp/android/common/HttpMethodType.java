/*
 * Request kinds HttpHelper.sendHttp switches on: query-string GET, form or JSON POST, and
 * multipart FILE.
 */
package cn.com.do1.dqdp.android.common;

/**
 * HTTP提交方式, FILE为multipart提交
 */
public enum HttpMethodType {
	POST, GET, FILE
}
