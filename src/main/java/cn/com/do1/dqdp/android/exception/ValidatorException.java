/*
 * Checked BaseException whose message comes from the failed validation rule.
 */
package cn.com.do1.dqdp.android.exception;

/**
 * 参数验证失败, 消息为验证规则给出的提示
 */
public class ValidatorException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ValidatorException(String message) {
		super(message);
	}
}
