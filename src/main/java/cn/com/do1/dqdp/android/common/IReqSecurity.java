package cn.com.do1.dqdp.android.common;

import java.util.Map;

/**
 * Url请求安全认证, 由应用提供
 */
public interface IReqSecurity {

	/**
	 * 参数保存的值
	 */
	public String secValue(String value);

	/**
	 * 由参数得到rewriteUrl需要的内容
	 */
	public String paramConvert(Map<String, Object> param);

	/**
	 * 返回实际请求的URL
	 */
	public String rewriteUrl(String url, String convertedParam);
}
