/*
 * Base for list screens, giving subclasses a no-op hook for each row and a default empty-result
 * reply through showErrMsg.
 */
package cn.com.do1.dqdp.android.control;

import android.view.View;

/**
 * 列表Activity的基类
 */
public abstract class BaseListActivity extends DataReqActivity {

	/**
	 * 列表每一行显示时调用, 子类可在此标记行
	 */
	public void defaultChoose(View row, Object item) {
	}

	/**
	 * 应答中没有数据时调用
	 */
	public void onEmptyResult() {
		showErrMsg("温馨提示", "没有找到相关数据", true);
	}
}
