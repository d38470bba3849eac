/*
 * Contract for a request source. Parameters are bound to fixed values or to views with optional
 * validation and a security provider, then the response is fetched as text, JSON, XML or an image.
 * HttpDataSource implements it, inheriting the binding and validation methods from BaseDataSource.
 */
package cn.com.do1.dqdp.android.data;

import android.graphics.drawable.Drawable;

import cn.com.do1.common.util.xml.JDomXMLUtil;
import cn.com.do1.dqdp.android.common.HttpResponseCodeException;
import cn.com.do1.dqdp.android.common.IReqSecurity;
import cn.com.do1.dqdp.android.exception.BaseException;
import cn.com.do1.dqdp.android.exception.ParamErrException;

import org.json.JSONObject;

public interface IDataSource {
	/**
	 * 获取JsonData
	 * @throws Exception
	 * @throws HttpResponseCodeException 
	 */
	public JSONObject getJsonData() throws Exception, HttpResponseCodeException;
	public JDomXMLUtil getXmlData();
	public String getDataContext() throws Exception, HttpResponseCodeException;
	public void doRequest() throws Exception, HttpResponseCodeException;
	public void bindParam(String key, int viewId);
	/**
	 * 获取图片
	 */
	public Drawable getImage();
	public void bindParam(String key, String value);
	public void batchBindParams(String[] keys, String[] values);
	/**
	 * Must run before fetching for view values to reach the request; it throws on the first failed
	 * validation rule.
	 */
	public void synParam() throws BaseException, Exception;
	public void bindParam(String key, int viewId, boolean allowNull, String validator, String paramName);
	public void bindSecurityProvider(IReqSecurity securityProvider);
	public IReqSecurity getSecurityProvider();
	public void batchBindParam(String[] keys, int[] viewIds) throws ParamErrException;
	/**
	 * 返回id
	 */
	public String getId();
}
