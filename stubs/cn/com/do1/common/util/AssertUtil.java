/*
 * Stand-in for the maker's common library (cn.com.do1.common), which no registry serves: only
 * what this library calls, written from its callers.
 */
package cn.com.do1.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 断言工具
 */
public class AssertUtil {

	/**
	 * True for null, an empty or blank string, an empty collection, map or array.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return obj.toString().trim().length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		return obj.getClass().isArray() && Array.getLength(obj) == 0;
	}
}
