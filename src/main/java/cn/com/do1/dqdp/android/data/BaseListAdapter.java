/*
 * Adapts a list of rows for a BaseListActivity's list view and fills each row's views by
 * reflection. A holder class set with bindItemClass supplies the row layout, and its fields carry
 * two annotations. ViewID finds a child view; ResultMap picks the field's value from the row, by
 * array index or by a dotted path into an object or JSONObject. getView creates and tags a holder
 * for a new row view, or reuses the tagged one, writes the values, then lets the activity apply
 * defaultChoose. setDataList replaces the list or, in append mode, adds a page to it, using
 * pageIndex.
 */
package cn.com.do1.dqdp.android.data;

import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.do1.common.util.AssertUtil;
import cn.com.do1.dqdp.android.common.DefaultPhoto;
import cn.com.do1.dqdp.android.common.IlistItem;
import cn.com.do1.dqdp.android.common.JSONHelper;
import cn.com.do1.dqdp.android.common.MapSize;
import cn.com.do1.dqdp.android.common.Pager;
import cn.com.do1.dqdp.android.common.ResultMap;
import cn.com.do1.dqdp.android.common.ViewHelper;
import cn.com.do1.dqdp.android.common.ViewID;
import cn.com.do1.dqdp.android.control.BaseListActivity;
import cn.com.do1.dqdp.android.exception.BaseException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BaseListAdapter extends BaseAdapter{
	
	private BaseListActivity activity;
	private List dataList;
	private Class<? extends IlistItem> viewHolderClass;
	/**
	 * When true, setDataList adds each page to the held list instead of replacing it.
	 */
	private boolean isAppend = false;
	private SparseArray<View> viewItemCache = new SparseArray<View>(20);
	private Pager pager;
	private String pageName;
	/**
	 * Starts at 1. In append mode, any value below 2 makes setDataList clear the list before
	 * adding, so the first page replaces old rows.
	 */
	private int pageIndex = 1;
	private IComparetor comparetor;
	private int positionStart;
	
	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list shows nothing until data is set.
		return dataList==null?0:dataList.size();
	}
	
	public BaseListActivity getActivity() {
		return activity;
	}

	public List getDataList() {
		return dataList;
	}
	
	public void clearDataList(){
		// In non-append mode this clears the caller's own list object, because setDataList keeps
		// it without copying.
		dataList.clear();
		this.notifyDataSetChanged();
	}

	public void setDataList(List dataList) {
		// Example in append mode: at pageIndex 1 with 10 old rows, a page of 10 leaves 10 rows;
		// after addPage moves to 2, the next page of 10 makes 20.
		if(!isAppend){
			this.viewItemCache.clear();
			this.dataList = dataList;
		}else{
			if(this.dataList == null){
				// The first append builds a new ArrayList, so later pages are added to it and not
				// to the caller's list.
				this.dataList = new ArrayList(dataList.size());
			}
			if(pageIndex < 2){
				this.dataList.clear();
			}
			this.dataList.addAll(dataList);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * 不用了
	 */
	public void addData(List dataList) {
	}
	
	public void setComparetor(IComparetor comparetor) {
		this.comparetor = comparetor;
	}
	
	public boolean compare(Object obj, Object obj1){
		// Without a comparator this falls back to equals.
		return comparetor!=null?this.comparetor.compare(obj, obj1):obj.equals(obj1);
	}

	public boolean isAppend() {
		return isAppend;
	}

	public void setAppend(boolean isAppend) {
		this.isAppend = isAppend;
	}
	
	public void setActivity(BaseListActivity activity) {
		this.activity = activity;
	}

	public Object getItem(int i) {
		return getDataList().get(i);
	}

	public long getItemId(int i) {
		// The position serves as the id, so ids move when rows are inserted or removed.
		return i;
	}
	
	@SuppressWarnings("unchecked")
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		List DATA = this.getDataList();  
		try{
			IlistItem holder = null;
			// A new row view is built in order: create the holder with its no-argument
			// constructor, inflate its layout without attaching it, fill the ViewID fields, then
			// store the holder as the tag.
			if(convertView == null){
				holder = viewHolderClass.newInstance();
				convertView = LayoutInflater.from(activity).inflate(holder.getItemLayoutID(), viewGroup, false);
				fitViewFromLayout(convertView, holder);
				convertView.setTag(holder);
				Log.d("dqdp", "新建LIST中的CELL-------------------");
			}else{
				// A reused view must have been built by this adapter, since its tag is cast to
				// IlistItem.
				holder = (IlistItem)convertView.getTag();
				Log.d("dqdp", "重用LIST中的CELL-------------------");
			}
			// Values are written on every call, including for reused views, so a recycled row
			// shows the current item and not the previous one.
			setValuesInHolder(DATA, holder, i);
			activity.defaultChoose(convertView, DATA.get(i));
		}catch(BaseException e){
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	@SuppressWarnings("unchecked")
	protected void setValuesInHolder(List<Object> data, IlistItem holder, int i) throws Exception, BaseException{
		Object valueObj = data.get(i);
		// Every declared holder field is processed and must carry ResultMap, since its index or
		// namePath is read without a null check.
		Field[] fields = holder.getClass().getDeclaredFields();
		// width and height carry over between fields. Once one field has MapSize, later fields
		// without it reuse those sizes.
		int width = 0;
		int height = 0;
		for(Field field : fields){
			/*
			 * 不论原来是否可访问在这里均设成可访问后面再也不用设了
			 */
			field.setAccessible(true);
			Object value =null;
			// An array row is read by ResultMap.index and any other row by namePath. For example,
			// the row {"a","b"} with index 1 gives "b".
			if(valueObj.getClass().isArray()){
				value = ((Object[])valueObj)[field.getAnnotation(ResultMap.class).index()];
			}else{
				value = this.getValueByFieldPath(valueObj, field.getAnnotation(ResultMap.class).namePath());
			}
			// The image view's drawing cache is cleared and the default photo set first, so a
			// recycled row does not keep the old picture while the new one loads. An empty value
			// leaves the default, or no image, and binds no URL.
			if(field.get(holder) instanceof ImageView){
				DefaultPhoto defaultPhoto = field.getAnnotation(DefaultPhoto.class);
				((ImageView)field.get(holder)).destroyDrawingCache();
				if(defaultPhoto != null)
					((ImageView)field.get(holder)).setImageDrawable(activity.getResources().getDrawable(defaultPhoto.resId()));
				if(AssertUtil.isEmpty(value)){
					if(defaultPhoto == null)
						((ImageView)field.get(holder)).setImageDrawable(null);
					continue;
				}
			}
			MapSize mapSize = field.getAnnotation(MapSize.class);
			if(mapSize != null){
				width = mapSize.width();
				height = mapSize.height();
			}
			this.setValuesInHolder((View)field.get(holder), value, width, height);
		}
	}
	
	private	void setValuesInHolder(View fieldView, Object value, int width, int height) throws Exception{
		if(fieldView instanceof ImageView){
			// An empty string binds no URL. Sizes that are zero or less become 150 by 150.
			if(!"".equals(value.toString())){
				activity.bindImgUrl((ImageView)fieldView, value.toString(), width>0?width:150, height>0?height:150);
			}
		}else{
			ViewHelper.setValue(fieldView, value, activity);
		}
	}
	
	private Object getValueByFieldPath(Object valueObj, String path) throws BaseException, IllegalAccessException {
		if(valueObj == null){
			return null;
		}
		// The dotted path is handed whole to JSONHelper for a JSONObject; the split parts are
		// walked only for plain objects.
		String[] paths = path.split("\\.");
		if(valueObj instanceof JSONObject){
			return JSONHelper.getValueByPath(path, (JSONObject)valueObj);
		}
		for(String name : paths){
			// A null on the way, such as user in "user.name", gives null like a null row.
			if(valueObj == null){
				return null;
			}
			try {
				// getDeclaredField only sees fields declared on the value's own class, not
				// inherited ones, so a path through a superclass field raises BaseException.
				Field field = valueObj.getClass().getDeclaredField(name);
				field.setAccessible(true);
				valueObj = field.get(valueObj);
			} catch (NoSuchFieldException e) {
				throw new BaseException(valueObj.getClass().getName() + "中没有名为" + name + "的字段");
			} catch (IllegalAccessException e) {
				throw e;
			}
		}
		return valueObj;
	}
	
	private void fitViewFromLayout(View convertView, IlistItem holder) throws IllegalAccessException{
		Field[] fields = holder.getClass().getDeclaredFields();
		for(Field field : fields){
			/*
			 * 不论原来是否可访问在这里均设成可访问后面再也不用设了
			 */
			field.setAccessible(true);
			ViewID viewID = field.getAnnotation(ViewID.class);
			// Fields without ViewID are left untouched; an id not found in the layout sets the
			// field to null.
			if(viewID != null) field.set(holder, convertView.findViewById(viewID.value()));
		}
	}

	public void bindItemClass(Class<? extends IlistItem> viewHolderClass) {
		this.viewHolderClass = viewHolderClass;
	}

	public void updateData() {
	}
	
	public void setPager(Pager data) {
		// The rows are handed to setDataList before the pager's copy is cleared, so afterwards
		// only the adapter holds them.
		this.setDataList((List) data.getPageData());
		data.setPageData(null);
		this.pager = data;
	}
	
	public Pager getPager(){
		return this.pager;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	
	public String getPageName(){
		return this.pageName;
	}

	public void addPage() {
		// Only counts pages; the caller decides when to load the next one and hand it to
		// setDataList.
		this.pageIndex++;
	}
	
	public int getPageIndex() {
		return pageIndex;
	}
	
	public void setPageIndex(int index){
		this.pageIndex = index;
	}

	public void setPositionStart(int startIndex) {
		this.positionStart = startIndex;
	}
	
	public int getPositionStart(){
		return this.positionStart;
	}
}
