/*
 * Collects request parameters for a data source, either as fixed values or read from bound views
 * of one BaseActivity. bindParam maps a parameter key to a view id, and optionally to a validation
 * rule. synParam reads each bound view through ViewHelper, validates it and copies non-null values
 * into the parameter map, passing them through the security provider's secValue when one is set.
 * The first failed rule stops synParam with a ValidatorException. HttpDataSource in this package
 * sends this map with its requests.
 */
package cn.com.do1.dqdp.android.data;

import android.view.View;

import cn.com.do1.common.util.AssertUtil;
import cn.com.do1.dqdp.android.common.IReqSecurity;
import cn.com.do1.dqdp.android.common.ViewHelper;
import cn.com.do1.dqdp.android.control.BaseActivity;
import cn.com.do1.dqdp.android.exception.BaseException;
import cn.com.do1.dqdp.android.exception.ParamErrException;
import cn.com.do1.dqdp.android.exception.ValidatorException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public abstract class BaseDataSource {

	private IReqSecurity security;																		// Url请求安全认证
	private BaseActivity activity;																		// Activity
	/**
	 * getParam returns this map itself and setParam replaces it, so outside changes go straight
	 * into the request parameters.
	 */
	private Map<String, Object> param 	= new ConcurrentHashMap<String, Object>();          			// 参数Map
	private Map<String, Integer> viewMap 	= new ConcurrentHashMap<String, Integer>(); 				// 控件Map
	/**
	 * Each rule is {"true" or "false" for allowNull, a regex, a display name}, as built by the
	 * five-argument bindParam.
	 */
	private Map<String, String[]> validMap 	= new ConcurrentHashMap<String, String[]>(); 				// 验证规则Map
	private String id;																					// Id               
	
	public BaseDataSource(String id, BaseActivity activity) {
		super();
		this.activity = activity;
		this.id       = id;
	}
	
	/**
     * 请求源
     */
	abstract public Object requestSource();

	/**
	 * 返回param
	 */
	public Map<String, Object> getParam() {
		return param;
	}

	public void setParam(Map<String, Object> param) {
		this.param = param;
	}
	
	/**
	 * 增加参数
	 */
	public void addParam(String key, Object value) {
		this.param.put(key, value);
	}
	
	/**
	 * 同步控件参数
	 * @throws Exception 
	 * @throws BaseException 
	 */
	public void synParam() throws BaseException, Exception {
		// Keys are visited in hash-map order, not bind order. When several views fail, which error
		// is reported depends on that order.
		for(Map.Entry<String, Integer> viewEntity : viewMap.entrySet()){
			View view = activity.findViewById(viewEntity.getValue());
			Object value = ViewHelper.getValue(view, activity);
			this.valid(view, viewEntity.getKey(), value);
			// A view with no value adds nothing, and any earlier value stored under the key stays
			// in place.
			if(value != null){
				// With a provider, the value is turned into its string form before secValue, and
				// whatever secValue returns is stored.
				param.put(viewEntity.getKey(), this.security==null?value:this.security.secValue(value.toString()));
			}
		}
	}
	
	/**
	 * 验证
	 */
	private void valid(View view, String key, Object value) throws  ValidatorException {
		String[] validRule = validMap.get(key);
		if(validRule == null){
			return;
		}
		// A display name starting with ":" becomes the whole message without the colon; any other
		// name gets a fixed suffix. For example, "Phone" gives "Phone不可为空", while ":Enter phone"
		// gives "Enter phone".
		if("false".equals(validRule[0]) && AssertUtil.isEmpty(value)){
			this.appendErrMsg(view, validRule[2].startsWith(":") ? validRule[2].substring(1, validRule[2].length()) : validRule[2] + "不可为空");
			return;
		}
		// An empty value that is allowed skips the format check.
		if(AssertUtil.isEmpty(value)){
			return;
		}
		// An empty regex skips the format check. Pattern.matches requires the whole string to
		// match; a match on only part of it is not enough.
		if(!AssertUtil.isEmpty(validRule[1]) && !Pattern.matches(validRule[1], value.toString())){
			this.appendErrMsg(view, validRule[2].startsWith(":") ? validRule[2].substring(1, validRule[2].length()) : validRule[2] + "格式错误");
			return;
		}
	}
	
	private void appendErrMsg(View view, String msg) throws ValidatorException{
		// Turns the message into a ValidatorException, so the first failed rule ends valid and
		// synParam.
		throw new ValidatorException(msg);
	}
	
	/**
	 * 绑定参数和控件ID和验证规则
	 * @param key
	 * @param viewId
	 * @param allowNull
	 * @param validator
	 */
	public void bindParam(String key, int viewId, boolean allowNull, String validator, String paramName) {
		// The view binding is registered before the rule. A later two-argument bindParam for the
		// same key changes the view but keeps this rule.
		this.bindParam(key, viewId);
		validMap.put(key, new String[]{allowNull?"true":"false", validator, paramName});
	}
	
	/**
	 * 绑定参数和控件批量ID,并且一一对应
	 * @param keys
	 * @param viewIds
	 */
	public void batchBindParam(String[] keys, int[] viewIds) throws ParamErrException {
		// The lengths are checked before binding, so a mismatch binds nothing.
		if(keys.length != viewIds.length){
			throw new ParamErrException("");
		}
		for(int i=0; i< keys.length; i++){
			this.bindParam(keys[i], viewIds[i]);
		}
	}
	
	/**
	 * 绑定安全验证提供者
	 */
	public void bindSecurityProvider(IReqSecurity securityProvider){
		this.security = securityProvider;
	}
	
	/**
	 * 获取安全验证提供者
	 */
	public IReqSecurity getSecurityProvider(){
		return this.security;
	}
	
	/**
	 * 绑定参数和控件ID
	 * @param key
	 * @param viewId
	 */
	public void bindParam(String key, int viewId) {
		viewMap.put(key, viewId);
	}
	
	
	/**
	 * 批量绑定参数和值,并且一一对应
	 * @param keys
	 * @param values
	 */
	public void batchBindParams(String[] keys, String[] values) {
		// Keys and values are paired by position. If values is shorter than keys, earlier pairs
		// are already bound before the ArrayIndexOutOfBoundsException.
		int i=0;
		for(String key : keys){
			this.bindParam(key, values[i]);
			i++;
		}
	}
	
	/**
	 * 绑定参数和值
	 * @param key
	 * @param value
	 */
	public void bindParam(String key, String value) {
		// Fixed values skip validation and securing. A later synParam overwrites the same key if a
		// bound view yields a value.
		param.put(key, value);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
