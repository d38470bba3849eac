/*
 * Contract for objects that bind data-source element names to views of a screen and push data into
 * them. As a Parcelable, an instance can be written to a Parcel and recreated. BaseDataBundler
 * implements the binding, and JSONBundler fills views from a JSONObject.
 */
package cn.com.do1.dqdp.android.data;

import android.os.Parcelable;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.do1.dqdp.android.exception.ParamErrException;

public interface IDataBundler extends Parcelable{
	
	/**
	 * In BaseDataBundler a later binding for the same element name replaces this one.
	 */
	public void bind(int viewId, String dsEleName);
	
	/**
	 * 批量绑定
	 */
	public void batchBind(int[] viewIds, String[] dsEleNames) throws ParamErrException;
	
	/**
	 * 当数据变化时触发
	 * @param viewId
	 * @param value
	 */
	public void onDataChange(int viewId, Object value);
	
	/**
	 * 设置数据
	 * @param data
	 */
	public void setData(Object data);
	
	/**
	 * 获取界面元素的值
	 */
	public Object getValue(int viewId);
	
	/**
	 * 设置界面元素的值
	 */
	public void setValue(int viewId, Object value);
	
	/**
	 * 绑定单个对象的处理
	 */
	public void bindSinglObject(ImageView imageView);
	
	/**
	 * 绑定列表类型的处理及解析
	 */
	public void bindAdapter(String elName, BaseAdapter adapter);

	/**
	 * @return 设置的Id
	 */
	public String getId();
}
