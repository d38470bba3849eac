/*
 * Stand-in for the maker's common library (cn.com.do1.common), which no registry serves: only
 * what this library calls, written from its callers.
 */
package cn.com.do1.common.util.reflation;

import java.util.Collection;

/**
 * 类型判断工具
 */
public class ClassTypeUtil {

	/**
	 * Whether cls is a java.util.Collection.
	 */
	public static boolean isCollection(Class<?> cls) {
		return Collection.class.isAssignableFrom(cls);
	}
}
