/*
 * Implemented by DefaultHttpMsgBox; cancel closes whatever showMsg last opened.
 */
package cn.com.do1.dqdp.android.component;

import android.content.Context;

/**
 * 消息提示: 没有按钮时为加载框, 有按钮时为消息框
 */
public interface IMsgTiper {

	public void showMsg(Context ctx, String title, String msg, boolean showButton);

	/**
	 * 关闭显示的框
	 */
	public void cancel();
}
