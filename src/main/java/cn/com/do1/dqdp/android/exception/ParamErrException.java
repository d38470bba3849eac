/*
 * Checked BaseException for parameter errors; it carries only a message.
 */
package cn.com.do1.dqdp.android.exception;

/**
 * 参数错误
 */
public class ParamErrException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ParamErrException(String message) {
		super(message);
	}
}
