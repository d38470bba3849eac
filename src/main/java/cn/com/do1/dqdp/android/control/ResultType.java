/*
 * Kinds of data a parser asks for: JSON, XML, raw content or an image.
 */
package cn.com.do1.dqdp.android.control;

/**
 * 解析器需要的数据类型
 */
public enum ResultType {
	JSON, XML, CONTENT, IMG
}
