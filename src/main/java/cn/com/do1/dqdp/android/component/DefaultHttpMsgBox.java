/*
 * IMsgTiper built on AlertDialog that keeps at most one dialog open: each showMsg dismisses the
 * previous one before building the next.
 */
package cn.com.do1.dqdp.android.component;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 默认的消息提示, 每次显示替换之前的框
 */
public class DefaultHttpMsgBox implements IMsgTiper {

	/**
	 * volatile so that cancel running on another thread sees the latest dialog.
	 */
	private volatile AlertDialog dialog;

	@Override
	public void showMsg(Context ctx, String title, String msg, boolean showButton) {
		cancel();
		// Without a button the box cannot be dismissed with back, so it stays as a loading box
		// until cancel.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setCancelable(showButton);
		if (showButton) {
			builder.setPositiveButton("确定", null);
		}
		dialog = builder.show();
	}

	/**
	 * Dialog.dismiss posts itself to the dialog's thread, so this may be called from any thread.
	 */
	@Override
	public void cancel() {
		// Reads and clears the field before dismissing, so a second cancel does not dismiss the
		// same dialog again.
		AlertDialog shown = dialog;
		dialog = null;
		if (shown != null) {
			shown.dismiss();
		}
	}
}
