/*
 * Runtime field annotation holding a view id; as its only member is value, it can be written
 * without a member name.
 */
package cn.com.do1.dqdp.android.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 行中控件的ID
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewID {

	int value();
}
