package cn.com.do1.dqdp.android.data;

/**
 * 可以为view绑定值
 */
public interface IValueBindAble {

	/**
	 * 为viewId绑定值
	 */
	public void bindValue(int viewId, Object obj);
}
