/*
 * Runtime field annotation giving the width and height for showing an image; neither has a
 * default, so both must be given.
 */
package cn.com.do1.dqdp.android.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 图片的显示大小
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MapSize {

	int width();

	int height();
}
