/*
 * Base screen for the framework. On creation it checks itself with InterfaceManager and starts the
 * crash handler. After each content change it walks the whole view tree so that clicks reach the
 * subclass's onClick. It keeps values bound to view ids for this activity, and it caches data
 * sources, bundlers and parsers fetched from InterfaceManager by string id. It also has helpers
 * for reading view values, loading images and starting activities with string extras. Lookup
 * failures are shown as a long toast and logged rather than thrown, so callers receive null.
 */
package cn.com.do1.dqdp.android.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.do1.dqdp.android.common.ImageUtil;
import cn.com.do1.dqdp.android.common.ViewHelper;
import cn.com.do1.dqdp.android.component.IDqdpComponent;
import cn.com.do1.dqdp.android.data.IDataBundler;
import cn.com.do1.dqdp.android.data.IDataParser;
import cn.com.do1.dqdp.android.data.IDataSource;
import cn.com.do1.dqdp.android.data.IValueBindAble;
import cn.com.do1.dqdp.android.exception.BaseException;
import cn.com.do1.dqdp.android.exception.CrashHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 所有控制的基类
 * 
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener, IValueBindAble {
	
	/**
	 * Holds the values stored by bindValue, keyed by view id. getBindValue returns null for an id
	 * that was never bound, and a second bindValue on the same id replaces the first value.
	 */
	private SparseArray<Object> valueMap = new SparseArray<Object>(6);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InterfaceManager.checkSelf(this);
		// This runs on every onCreate of every subclass, and init receives the application context
		// rather than the activity.
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		crashHandler.sendPreviousReportsToServer();
	}

	/**
	 * view点击事件的响应函数
	 */
	@Override
	abstract public void onClick(View view);

	/**
	 * 绑定点击事件 将点击事件的监听者指定为 this
	 * 
	 * @param viewID
	 */
	public void bindOnclick(int viewID) {
		// findViewById returns null for an id that is not in the current layout, which ends in a
		// NullPointerException here, so call this after setContentView.
		findViewById(viewID).setOnClickListener(this);
	}

	/**
	 * 绑定点击事件 将点击事件的监听者指定为 this
	 * 
	 * @param ids
	 */
	public void bindOnclick(int... ids) {
		// The same rule holds for each id, and an id that is not found stops the loop, leaving the
		// later ids unbound.
		for (int viewID : ids) {
			findViewById(viewID).setOnClickListener(this);
		}
	}
	
	/**
	 * 根据viewID 获取绑定的值
	 * @param viewID
	 * @return
	 */
	public Object getBindValue(int viewID){
		return valueMap.get(viewID);
	}

	/**
	 * 扫描整个屏幕 将所有的按钮及可点击的dqdp组件设置点击事件
	 */
	public void onContentChanged() {
		// The framework calls this after setContentView, so every Button is wired to this
		// activity. That replaces any listener set earlier, and for Buttons the dqdp clickable
		// flag is never checked. An AdapterView refuses click listeners, so dqdp components
		// that are AdapterViews are left alone.
		super.onContentChanged();
		for (View view : getAllChildViews()) {
			if(view instanceof Button){
				view.setOnClickListener(this);
				continue;
			}
			if (view instanceof IDqdpComponent) {
				if(((IDqdpComponent)view).getDqdpAttrs().isClickAble() && !(view instanceof AdapterView)){
					view.setOnClickListener(this);
				}			
			}
		}
	}
	
	@Override
	public void bindValue(int viewId,Object obj){
		valueMap.put(viewId, obj);
	}

	/**
	 * 获取 view 的值
	 * 
	 * @param Id
	 * @return
	 */
	public Object getViewValue(int Id) {
		// The view found by id, which is null for an unknown id, is handed to ViewHelper together
		// with this activity.
		return ViewHelper.getValue(findViewById(Id), this);
	}

	/**
	 * 根据数组字面量创建一个String数组
	 * 
	 * @param params
	 * @return
	 */
	public String[] createStrArry(String... params) {
		// Varargs already arrive as an array, so that same array is returned; createStrArry("a",
		// "b") gives {"a", "b"}.
		return params;
	}

	/**
	 * 根据数组字面量创建一个Int数组
	 * 
	 * @param params
	 * @return
	 */
	public int[] createIntArry(int... params) {
		return params;
	}

	/**
	 * 获取 view 的文字表示值
	 * 
	 * @param viewID
	 * @return
	 */
	public Object getViewStringValue(int viewID) {
		return ViewHelper.getStringValue(viewID, this);
	}

	/**
	 * 获取所有的控件
	 * 
	 * @return
	 */
	public List<View> getAllChildViews() {
		// Starting at the decor view covers everything in the window, not only the layout passed
		// to setContentView.
		View view = this.getWindow().getDecorView();
		return getAllChildViews(view);
	}

	/**
	 * Depth-first pre-order walk: each child is added, then all of its descendants, before its
	 * next sibling, and the starting view itself is never in the list. For a root holding A(B, C)
	 * and D the result is [A, B, C, D], and a view that is not a ViewGroup yields an empty list.
	 */
	private List<View> getAllChildViews(View view) {
		List<View> allchildren = new ArrayList<View>();
		if (view instanceof ViewGroup) {
			ViewGroup vp = (ViewGroup) view;
			for (int i = 0; i < vp.getChildCount(); i++) {
				View viewchild = vp.getChildAt(i);
				allchildren.add(viewchild);
				allchildren.addAll(getAllChildViews(viewchild));
			}
		}
		return allchildren;
	}

	/**
	 * 设置imgView的 ImageDrawable
	 * 
	 * @param imageView
	 * @param imgUrl
	 * @throws Exception
	 */
	public void bindImgUrl(final ImageView imageView, final String imgUrl) throws Exception {
		// Default target size of 150 by 150, converted by dip2px before scaling.
		bindImgUrl(imageView, imgUrl, 150, 150);
	}

	/**
	 * 设置imgView的 ImageDrawable
	 * 
	 * @param imageView
	 * @param imgUrl
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	public void bindImgUrl(final ImageView imageView, final String imgUrl, final int width, final int height) throws Exception {
		Log.d("dqdp-android", "bindImgUrl:" + imgUrl);
		final Context ctx = this;
		// If loadDrawable returns a drawable, it is applied straight away below, and the callback
		// applies any non-null drawable it is given later. Both paths scale to width and height
		// after passing them through dip2px.
		Drawable cacheImage = ImageUtil.loadDrawable(this, imgUrl, new ImageUtil.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) throws Exception {
				if (imageDrawable != null) {
					imageView.setImageDrawable(ImageUtil.zoomDrawable(imageDrawable, ImageUtil.dip2px(ctx, width), ImageUtil.dip2px(ctx, height)));
				}
			}
		});
		if (cacheImage != null) {
			imageView.setImageDrawable(ImageUtil.zoomDrawable(cacheImage, ImageUtil.dip2px(ctx, width), ImageUtil.dip2px(ctx, height)));
		}
	}

	/**
	 * 根据id获取数据源DataSource
	 * 
	 * @param id
	 * @return
	 */
	private Map<String, IDataSource> _dsMap;

	public cn.com.do1.dqdp.android.data.IDataSource getDataSourceById(String id) {
		IDataSource ds = null;
		try {
			// The cache is per activity and is created on first use.
			if (_dsMap == null) {
				_dsMap = new HashMap<String, IDataSource>(3);
			}
			ds = _dsMap.get(id);
			// A null from InterfaceManager is stored, but get still yields null, so the lookup is
			// tried again on every call until a source is found. If the lookup throws, ds is still
			// null, so the caller gets null after the toast.
			if (ds == null) {
				ds = InterfaceManager.getDataSourceById(id, this);				
				_dsMap.put(id, ds);
			}
		} catch (BaseException e) {
			Toast.makeText(this, "获取数据源错误" + e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("dqdp-android", "获取数据源错误", e);
		} catch (Exception e) {
			Toast.makeText(this, "获取数据源错误" + e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("dqdp-android", "获取数据源错误", e);
		}
		return ds;
	}

	/**
	 * 根据ID查找数据处理器
	 * 
	 * @param id
	 * @return
	 */
	private Map<String, IDataBundler> _dbMap;

	public cn.com.do1.dqdp.android.data.IDataBundler getDataBundlerById(String id) {
		IDataBundler db = null;
		try {
			if (_dbMap == null) {
				_dbMap = new HashMap<String, IDataBundler>(3);
			}
			db = _dbMap.get(id);
			if (db == null) {
				db = InterfaceManager.getDataBundlerById(id, this);
				// A null bundler is returned before it reaches the map, so nothing is cached for
				// that id and the next call asks InterfaceManager again.
				if (db == null) {
					return db;
				}
				_dbMap.put(id, db);
			}
		} catch (BaseException e) {
			Toast.makeText(this, "获取数据源错误" + e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("dqdp-android", "获取数据源错误", e);
		} catch (Exception e) {
			Toast.makeText(this, "获取数据源错误" + e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("dqdp-android", "获取数据源错误", e);
		}
		return db;
	}

	/**
	 * 根据ID查找数据解析器
	 * 
	 * @param id
	 * @return
	 */
	private Map<String, IDataParser> _dpMap;

	public cn.com.do1.dqdp.android.data.IDataParser getDataParserById(String id) {
		IDataParser db = null;
		try {
			if (_dpMap == null) {
				_dpMap = new HashMap<String, IDataParser>(3);
			}
			// Parsers are cached in their own map, keyed the same way as data sources, and they
			// follow the same null and error rules.
			db = _dpMap.get(id);
			if (db == null) {
				db = InterfaceManager.getDataParserById(id, this);
				_dpMap.put(id, db);
			}
		} catch (BaseException e) {
			Toast.makeText(this, "获取数据源错误" + e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("dqdp-android", "获取数据源错误", e);
		} catch (Exception e) {
			Toast.makeText(this, "获取数据源错误" + e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e("dqdp-android", "获取数据源错误", e);
		}
		return db;
	}

	/**
	 * 启动一个新的activity 携带参数列表
	 * 
	 * @param activityClz
	 *            填class
	 * @param paramNames
	 *            String数组
	 * @param values
	 *            参数值对应的String 数组
	 */
	public void startActivity(Class<? extends Activity> activityClz, String[] paramNames, String[] values) {
		Intent intent = new Intent(this, activityClz);
		if (paramNames != null) {
			int i = 0;
			// Names and values are paired by position, so paramNames[i] is put with values[i], and
			// values needs at least as many entries as paramNames. Names {"id","type"} with values
			// {"7","a"} give the extras id=7 and type=a. A null paramNames sends no extras, and
			// values is then never read.
			for (String paramName : paramNames) {
				intent.putExtra(paramName, values[i]);
				i++;
			}
		}
		startActivity(intent);
	}

	/**
	 * 启动一个新的activity 携带参数列表
	 * 
	 * @param requestCode
	 * @param activityClz
	 * @param paramNames
	 * @param values
	 */
	public void startActivityForResult(int requestCode, Class<? extends Activity> activityClz, String[] paramNames, String[] values) {
		Intent intent = new Intent(this, activityClz);
		if (paramNames != null) {
			int i = 0;
			for (String paramName : paramNames) {
				intent.putExtra(paramName, values[i]);
				i++;
			}
		}
		// The same pairing of names and values applies here, and the result comes back through
		// onActivityResult with requestCode.
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Empty by default, and subclasses may override it.
	 */
	public void onTipClick()
	{
		
	}
	
	public View getRootView() {
		// android.R.id.content is the frame that holds the layout given to setContentView, so its
		// first child is that layout's root, and it is null before any content is set.
		return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
	}

}
