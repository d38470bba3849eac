/*
 * Field annotation kept at runtime so reflection can read resId, the drawable resource to show
 * when a field has no image.
 */
package cn.com.do1.dqdp.android.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 没有图片时显示的默认图片
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DefaultPhoto {

	int resId();
}
