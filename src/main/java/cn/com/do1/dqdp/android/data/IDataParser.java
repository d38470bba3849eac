/*
 * Contract for parsers that take raw data through setData and report with isOK and getErrorMsg
 * whether it is usable. The usable part is returned in the form that getDataType names. Being
 * Parcelable, a parser and its id can be written to a Parcel.
 */
package cn.com.do1.dqdp.android.data;

import android.os.Parcelable;

import cn.com.do1.dqdp.android.control.ResultType;

public interface IDataParser extends Parcelable{
	/**
	 * 设置数据
	 * @param data
	 */
	public void setData(Object data);
	
	/**
	 * 判断是否成功
	 */
	public boolean isOK() throws Exception;
	
	/**
	 * 返回可用的数据节点
	 */
	public <T> T getAvalibelData() throws Exception;
	
	/**
	 * 获取错误消息
	 */
	public String getErrorMsg();
	
	/**
	 * 获取描述的数据类型，供后续处理用
	 */
	public ResultType getDataType();
	
	/**
	 * 设置id
	 */
	public void setId(String id);
	
	/**
	 * 获得绑定的id
	 */
	public String getId();
}
