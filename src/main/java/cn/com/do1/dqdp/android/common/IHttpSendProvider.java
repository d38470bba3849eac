package cn.com.do1.dqdp.android.common;

import java.util.Map;

/**
 * 由应用实现的发送者, 代替网络发送请求; 需要无参构造函数
 */
public interface IHttpSendProvider {

	/**
	 * 发送请求并返回应答内容
	 */
	public String sendHttp(String url, Map<String, Object> params, HttpMethodType methodType) throws Exception;
}
