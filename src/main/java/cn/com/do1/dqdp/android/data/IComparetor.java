package cn.com.do1.dqdp.android.data;

/**
 * 列表数据的比较器
 */
public interface IComparetor {

	/**
	 * 两个对象是否相同
	 */
	public boolean compare(Object obj, Object obj1);
}
