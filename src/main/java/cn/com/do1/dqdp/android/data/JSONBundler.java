/*
 * Fills the views bound in a BaseDataBundler from a JSONObject, using each binding key as a path
 * into that object. CREATOR rebuilds an instance through the Parcel constructor.
 */
package cn.com.do1.dqdp.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.do1.dqdp.android.common.JSONHelper;
import cn.com.do1.dqdp.android.control.BaseActivity;
import cn.com.do1.dqdp.android.control.ResultType;

import java.util.Map;

import org.json.JSONObject;

public class JSONBundler extends BaseDataBundler {

	public JSONBundler(String id, BaseActivity activity) {
		super(id, activity);
	}

	// 实例化Parcelable.Creator接口
	public static final Parcelable.Creator<BaseDataBundler> CREATOR = new Parcelable.Creator<BaseDataBundler>() {// 并且实现了Parcelable.Creator接口

		@Override
		public JSONBundler createFromParcel(Parcel in) {// 实现其中的两个函数
			return new JSONBundler(in);
		}

		@Override
		public JSONBundler[] newArray(int size) {
			return new JSONBundler[size];
		}
	};

	public JSONBundler(Parcel in) {
		super(in);
	}
	
	@Override
	public void onDataChange(int viewId, Object value) {
		
	}

	/**
	 * 设置JSONData到Activity属性
	 */
	@Override
	public void setData(Object data){
		// The data must be a JSONObject; anything else throws ClassCastException.
		JSONObject jsonValue = (JSONObject)data;
		for(Map.Entry<String, Object> bind : super.getBindMap().entrySet()){
			// The binding key is the JSON path, so a binding such as "user.name" reads a nested
			// value.
			Object value = JSONHelper.getValueByPath(bind.getKey(), jsonValue);
			super.setViewValue(bind, value);
		}
		// After the views are written, the base pass notifies bound adapters. onDataChange here is
		// empty, so its view callbacks have no effect.
		super.setData(data);
	}

	public ResultType getDataType() {
		return ResultType.JSON;
	}
	
}
