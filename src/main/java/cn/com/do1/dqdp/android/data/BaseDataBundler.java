/*
 * Keeps a map from data-source element names to bound targets in one BaseActivity and moves values
 * between that map and the activity's views. Callers register bindings with bind, batchBind,
 * bindAdapter and bindSinglObject. setData then walks the map: it calls onDataChange for each
 * bound view id with that view's current value and notifies each bound adapter. setViewValue
 * writes one value into the view ids of a single entry through ViewHelper. The activity, the map
 * and the id are written to a Parcel and read back in that order.
 */
package cn.com.do1.dqdp.android.data;

import android.app.Activity;
import android.os.Parcel;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.do1.dqdp.android.common.ViewHelper;
import cn.com.do1.dqdp.android.control.BaseActivity;
import cn.com.do1.dqdp.android.exception.ParamErrException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseDataBundler implements IDataBundler{

	private BaseActivity activity;																		 // 当前绑定的控件直接所在的Activity
	/**
	 * Each value is an Integer view id, an int[] of ids, a BaseAdapter or an ImageView. Binding a
	 * key again replaces its earlier value, and ConcurrentHashMap throws NullPointerException on a
	 * null key or value.
	 */
	private Map<String, Object> bindMap			= new ConcurrentHashMap<String, Object>();               // 绑定的解析的节点和界面元素一对多
	private String id;																							 // Id
	
	public int describeContents() {return 0;}
	
	@SuppressWarnings("unchecked")
	public BaseDataBundler(Parcel in){
		// The read order must match writeToParcel exactly: activity, then map, then id.
		this.activity = (BaseActivity)in.readValue(BaseActivity.class.getClassLoader());
		// The read map is copied into a new ConcurrentHashMap, so the field keeps its concurrent
		// type after unparcelling.
		this.bindMap  = new ConcurrentHashMap<String, Object>(in.readHashMap(ConcurrentHashMap.class.getClassLoader()));
		this.id       = in.readString();
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(this.activity);
		out.writeMap(this.bindMap);
		out.writeString(this.id);
	}
	
	public BaseDataBundler(String id, BaseActivity activity) {
		super();
		this.activity = activity;
		this.id = id;
	}

	/**
	 * 绑定数据源的key和界面元素的键值对
	 */
	public void bind(String dsEleName, int... viewIds) {
		// The varargs array itself is stored, so one element name drives several views; setData
		// and setViewValue treat it as an array entry.
		bindMap.put(dsEleName, viewIds);
	}
	
	/**
	 * 绑定数据源的key和界面元素ID的键值对一对一
	 */
	@Override
	public void bind(int viewId, String dsEleName) {
		// Stored as a boxed Integer under the element name, so binding a second view to the same
		// name replaces the first rather than adding it.
		bindMap.put(dsEleName, viewId);
	}
	
	/**
	 * 批量绑定
	 */
	@Override
	public void batchBind(int[] viewIds, String[] dsEleNames) throws ParamErrException {
		// The lengths are checked before any binding, so a mismatch leaves the map unchanged.
		if(viewIds.length != dsEleNames.length){
			throw new ParamErrException("");
		}
		for(int i=0; i<viewIds.length; i++){
			bind(viewIds[i], dsEleNames[i]);
		}
	}
	
	/**
	 * 当数据变化时触发
	 */
	@Override
	abstract public void onDataChange(int viewId, Object value);

	/**
	 * 绑定单个对象的处理
	 */
	@Override
	public void bindSinglObject(ImageView imageView) {
		// The key comes from the current map size. For example, with 3 entries the image is stored
		// as "singlObject3". setData's checks match none of these entries, so it skips them.
		bindMap.put("singlObject" + bindMap.size(), imageView);
	}
	
	/**
	 * 绑定列表类型的处理及解析
	 */
	@Override
	public void bindAdapter(String elName, BaseAdapter adapter) {
		bindMap.put(elName, adapter);
	}
	
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Activity
	 */
	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * 获取界面元素的值
	 */
	@Override
	public Object getValue(int viewId) {
		// The view is looked up in the activity on every call, so the result reflects the widget's
		// current state.
		View view = activity.findViewById(viewId);
		return ViewHelper.getValue(view, activity);
	}
	

	public Map<String, Object> getBindMap() {
		return bindMap;
	}

	/**
	 * 设置界面元素的值
	 */
	@Override
	public void setValue(int viewId, Object value){
		View view = activity.findViewById(viewId);
		ViewHelper.setValue(view, value, activity);
	}
	
	/**
	 * 设置界面元素的值
	 */
	public void setValue(View view, Object value){
		ViewHelper.setValue(view, value, activity);
	}
	
	/**
	 * 通知所有绑定的界面元素和列表数据已变化
	 */
	@Override
	public void setData(Object valueObject){
		// Each entry is tested against all three checks separately. Integer entries fire
		// onDataChange, adapters are notified, and arrays fire once per id.
		for(Map.Entry<String, Object> bind : getBindMap().entrySet()){
			if(bind.getValue() instanceof Integer){
				onDataChange((Integer)bind.getValue(), getValue((Integer)bind.getValue()));
			}
			if(bind.getValue() instanceof Adapter){
				BaseAdapter adapt = (BaseAdapter)bind.getValue();
				adapt.notifyDataSetChanged();
			}
			// For an int[] entry, onDataChange runs once per id, in array order.
			if(bind.getValue().getClass().isArray()){
				int[] viewIds = (int[])bind.getValue();
				for(int viewId : viewIds){
					onDataChange(viewId, getValue(viewId));
				}
			}
		}
	}
	
	/**
	 * Writes a non-array value into one binding. An Integer entry writes one view and an int[]
	 * entry writes each listed view. Adapter and image entries, and array values, leave the views
	 * unchanged.
	 */
	protected void setViewValue(Map.Entry<String, Object> bind, Object value) {
		if(!value.getClass().isArray()){
			if(bind.getValue() instanceof Integer){
				setValue(((Integer)bind.getValue()).intValue(), value);
			}
			if(bind.getValue().getClass().isArray()){
				int[] viewIds = (int[])bind.getValue();
				for(int viewId : viewIds){
					setValue(viewId, value);
				}
			}
		}
	}
	
	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
}
