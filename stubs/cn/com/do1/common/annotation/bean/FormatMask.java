/*
 * Stand-in for the maker's common library (cn.com.do1.common), which no registry serves: only
 * what this library calls, written from its callers.
 */
package cn.com.do1.common.annotation.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段的格式化输出
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FormatMask {

	/**
	 * A String.format pattern applied to the field's text.
	 */
	String value();
}
