/*
 * Checked root of ParamErrException and ValidatorException; it carries only a message.
 */
package cn.com.do1.dqdp.android.exception;

/**
 * dqdp异常的基类, 其消息直接提示给用户
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}
}
