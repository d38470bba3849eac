/*
 * Contract for views that hold string values, one or several, and expose the dqdp attributes
 * declared for them in the layout.
 */
package cn.com.do1.dqdp.android.component;

/**
 * dqdp组件: 有值, 并带有布局中声明的dqdp属性
 */
public interface IDqdpComponent {

	public String getValue();

	public String[] getValues();

	public void setValue(String value);

	public void addValue(String value);

	/**
	 * 布局中声明的dqdp属性
	 */
	public BaseComponent getDqdpAttrs();
}
