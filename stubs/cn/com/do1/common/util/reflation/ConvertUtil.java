/*
 * Stand-in for the maker's common library (cn.com.do1.common), which no registry serves: only
 * what this library calls, written from its callers.
 */
package cn.com.do1.common.util.reflation;

/**
 * 类型转换工具
 */
public class ConvertUtil {

	/**
	 * The number in the text, or 0 for null, blank or non-numeric text.
	 */
	public static int getInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
