package cn.com.do1.dqdp.android.common;

/**
 * 列表行的holder, 字段以ViewID和ResultMap声明
 */
public interface IlistItem {

	/**
	 * 行布局的ID
	 */
	public int getItemLayoutID();
}
