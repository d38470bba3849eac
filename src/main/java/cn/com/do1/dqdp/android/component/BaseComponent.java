/*
 * Holds the shared settings of dqdp components: display flags, a display name, a validation
 * format, a length, an item layout id and two lists of ParamBind pairs. DictSpainer and
 * PageListView create one in each constructor and return it from getDqdpAttrs. Constructors given
 * an AttributeSet fill the fields from unnamespaced layout attributes through parseAttrs. The
 * Context-only constructor leaves Java defaults, so clickAble and allowNull are false there, while
 * a missing attribute makes them true.
 */
package cn.com.do1.dqdp.android.component;

import android.content.Context;
import android.util.AttributeSet;

import cn.com.do1.common.util.AssertUtil;
import cn.com.do1.common.util.reflation.ConvertUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Class：BaseComponent.java
 * 
 * @description 为所有自定义的dqdp组件的基类 ,提供了用于绑定reqid与dqdps关系的setBindDS()方法,
 *              及绑定存在本地DB的setBindDB()方法 用于保存自定义扩展属性的getValidFormat()方法
 *              及显示名称的setShowName()方法
 */
public class BaseComponent {

	private boolean clickAble; //可点击
	private boolean allowNull; //允许为空
	private boolean showHTML; //显示html标签
	private String showName; //显示名称
	private String validFormat; //验证格式
	private Integer showLength = 0;
	private Integer itemLayId;
	/**
	 * Each list starts empty, so parsing and addBindDS can append without a null check; the
	 * setters replace the list object itself.
	 */
	private List<ParamBind> bindDS = new ArrayList<ParamBind>();
	private List<ParamBind> bindDB = new ArrayList<ParamBind>();

	public BaseComponent(Context context) {

	}
	public BaseComponent(Context context, AttributeSet attrs) {
		parseAttrs(attrs);
	}

	public BaseComponent(Context context, AttributeSet attrs, int defStyle) {
		parseAttrs(attrs);
	}

	/** 根据配置文件中的属性更新再该类中 */
	private void parseAttrs(AttributeSet attrs) {

		// An empty or missing clickAble or allowNull counts as true. Otherwise only a
		// case-insensitive "true" gives true, e.g. "TRUE" gives true and "no" gives false.
		this.clickAble = AssertUtil.isEmpty(attrs.getAttributeValue(null, "clickAble"))
			|| "true".equalsIgnoreCase(attrs.getAttributeValue(null, "clickAble")) ? true : false;
		this.allowNull = AssertUtil.isEmpty(attrs.getAttributeValue(null, "allowNull"))
			|| "true".equalsIgnoreCase(attrs.getAttributeValue(null, "allowNull")) ? true : false;

		// showHTML defaults the other way: empty or missing gives false, and only "true" in any
		// case turns it on.
		this.showHTML = AssertUtil.isEmpty(attrs.getAttributeValue(null, "showHTML")) ? false
			: "true".equalsIgnoreCase(attrs.getAttributeValue(null, "showHTML")) ? true : false;

		this.showName = attrs.getAttributeValue(null, "showName");
		this.validFormat = attrs.getAttributeValue(null, "validFormat");

		this.showLength = ConvertUtil.getInt(attrs.getAttributeValue(null, "showLength"));
		this.itemLayId = ConvertUtil.getInt(attrs.getAttributeValue(null, "itemLayId"));

		addStrToArray(attrs.getAttributeValue(null, "bindDS"), this.bindDS);
		addStrToArray(attrs.getAttributeValue(null, "bindDB"), this.bindDB);

	}

	/**
	 * Parses comma-separated "ds:param" pairs and appends one ParamBind per pair. For example,
	 * "user:id,order:no" adds (user,id) and (order,no). Text after a second colon in a pair is
	 * dropped, and an empty or missing string adds nothing.
	 */
	private void addStrToArray(String str, List list) {
		if (!AssertUtil.isEmpty(str)) {
			String[] dsParams = str.split("\\,");
			for (String dsParam : dsParams) {
				String[] array = dsParam.split("\\:");
				ParamBind param = new ParamBind();
				param.setDsName(array[0]);
				param.setParamName(array[1]);
				list.add(param);
			}
			return;
		}
	}

	public Integer getItemLayId() {
		return itemLayId;
	}

	public void setItemLayId(Integer itemLayId) {
		this.itemLayId = itemLayId;
	}

	public List<ParamBind> getBindDB() {
		return bindDB;
	}

	public void setBindDB(List<ParamBind> bindDB) {
		this.bindDB = bindDB;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	public Integer getShowLength() {
		return showLength;
	}

	public void setShowLength(Integer showLength) {
		this.showLength = showLength;
	}

	public void setShowHTML(boolean showHTML) {
		this.showHTML = showHTML;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public String getValidFormat() {
		return validFormat;
	}

	public void setValidFormat(String validFormat) {
		this.validFormat = validFormat;
	}

	public List<ParamBind> getBindDS() {
		return bindDS;
	}

	public void setBindDS(List<ParamBind> bindDS) {
		this.bindDS = bindDS;
	}

	public boolean isShowHTML() {
		return showHTML;
	}

	/**
	 * Appends to whichever list is currently installed, so after setBindDS the pair lands in the
	 * caller's list object.
	 */
	public void addBindDS(String ds, String paramName) {
		ParamBind bind = new ParamBind();
		bind.setDsName(ds);
		bind.setParamName(paramName);
		this.bindDS.add(bind);
	}

	/**
	 * This is an inner, non-static class, so each pair is created through an enclosing
	 * BaseComponent, as addStrToArray and addBindDS do.
	 */
	public class ParamBind {
		private String dsName;
		private String paramName;

		public String getDsName() {
			return dsName;
		}

		public void setDsName(String dsName) {
			this.dsName = dsName;
		}

		public String getParamName() {
			return paramName;
		}

		public void setParamName(String paramName) {
			this.paramName = paramName;
		}
	}

	public boolean isClickAble() {
		return clickAble;
	}

	public void setClickAble(boolean clickAble) {
		this.clickAble = clickAble;
	}

}
