/*
 * Runtime field annotation saying where a field's value comes from: index for array rows, namePath
 * for other rows; both have defaults, so either may be given alone.
 */
package cn.com.do1.dqdp.android.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段的取值位置: 数组行按index, 其他行按namePath
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ResultMap {

	int index() default 0;

	String namePath() default "";
}
