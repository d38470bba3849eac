/*
 * Maps org.json data onto plain Java objects by reflection. copyProperties writes each JSON key
 * into the same-named field declared on the target's class. For a collection field it passes the
 * array and the field's element class to getList, which builds one instance per element and calls
 * copyProperties again, so nested lists are filled recursively. getDqdpPager runs the same
 * per-element loop on one array of a response and adds paging counts; getValueByPath and
 * array2List are standalone readers.
 */
package cn.com.do1.dqdp.android.common;

import android.util.Log;

import cn.com.do1.common.annotation.bean.FormatMask;
import cn.com.do1.common.util.AssertUtil;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Description: <br />
 * JSON帮助类
 * </p>
 * 
 */
public class JSONHelper {

	/**
	 * <p>
	 * GetValueByPath:(JSON取值逻辑,如取item.aa.bb) .
	 * </p>
	 * 
	 * @param key
	 * @param jsonValue
	 * @return Object
	 */
	public static Object getValueByPath(String key, JSONObject jsonValue) {
		// Walks the dotted segments, e.g. "item.aa.bb" on {"item":{"aa":{"bb":1}}} gives 1. Once a
		// segment yields a non-object, later segments are skipped and that value is returned, and
		// a missing key makes get throw, giving null.
		Object value = jsonValue;
		try {
			for (String key1 : key.split("\\.")) {
				if ((value instanceof JSONObject)) {
					value = ((JSONObject) value).get(key1);
				}
			}
			return value;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * <p>
	 * copyProperties:(赋值到T,不支持多基本) .
	 * </p>
	 * 
	 * @param resultObj
	 * @param obj
	 * @throws Exception
	 *             void
	 */
	@SuppressWarnings("unchecked")
	public static void copyProperties(JSONObject resultObj, Object obj) throws Exception {

		// getDeclaredField looks only at this class, so inherited fields count as missing and are
		// just logged.
		Class cls = obj.getClass();

		Iterator<?> it = resultObj.keys();
		while (it.hasNext()) {
			String key = it.next().toString();
			// Each key has its own try, so one bad key is logged and the remaining keys still
			// copy.
			try {
				java.lang.reflect.Field field = cls.getDeclaredField(key);
				field.setAccessible(true); // 设置些属性是可以访问的
				FormatMask mask = field.getAnnotation(FormatMask.class);
				// 针对泛型取值
				if (cn.com.do1.common.util.reflation.ClassTypeUtil.isCollection(field.getType())) {
					JSONArray jsonResponse = resultObj.getJSONArray(key);
					Type gType = field.getGenericType();
					if (gType == null)
						throw new Exception("自动JSON数据注入的类中的集合类型必须指定泛型类型!");
					// A raw collection type is not a ParameterizedType, so such a field is left
					// unset.
					if (gType instanceof ParameterizedType) {
						ParameterizedType pt = (ParameterizedType) gType;
						Class genericClazz = (Class) pt.getActualTypeArguments()[0]; // 得到泛型里的class类型对象。
						field.set(obj, getList(jsonResponse, genericClazz));
					}

				}

				else {
					Object result = resultObj.get(key);
					if (mask != null && !AssertUtil.isEmpty(result))
						result = String.format(mask.value(), result.toString()); // 进行格式化输出
					// Non-collection fields always receive a String: the masked text if the field
					// has FormatMask and the value is non-empty, otherwise String.valueOf of the
					// raw JSON value.
					field.set(obj, String.valueOf(result)); // 赋值
				}

			} catch (NoSuchFieldException nex) {
				Log.w("dqdp-android", cls.getName() + "类里没有名为" + key + "的属性");
			} catch (Exception ex) {
				Log.e("dqdp-android", ex.getMessage(), ex);
			}
		} // while end
	}

	/**
	 * <p>
	 * GetList:(获取泛型list) .
	 * </p>
	 * 
	 * @param jsonResponse
	 * @param clazz
	 * @return List<T>
	 */
	public static <T> List<T> getList(JSONArray jsonResponse, Class<T> clazz) throws Exception {
		List<T> list = new ArrayList<T>(jsonResponse.length());
		for (int i = 0; i < jsonResponse.length(); i++) {
			// Each element needs a no-arg constructor; for String the new instance only tells the
			// type and is replaced by the raw array element.
			T tempObj = clazz.newInstance();
			if (tempObj instanceof String) {
				tempObj = (T) jsonResponse.get(i);
			} else {
				copyProperties(jsonResponse.getJSONObject(i), tempObj);
			}
			list.add(tempObj);
		}

		return list;
	}

	/**
	 * <p>
	 * array2List:(将JSONArray原始list) .
	 * </p>
	 * 
	 * @param jsonResponse
	 * @return List<JSONObject>
	 * @throws JSONException
	 */
	public static List array2List(JSONArray jsonResponse) throws JSONException {
		List list = new ArrayList(jsonResponse.length());
		for (int i = 0; i < jsonResponse.length(); i++) {
			// Throws JSONException if any element is not an object.
			JSONObject tempObj = jsonResponse.getJSONObject(i);
			list.add(tempObj);
		}

		return list;
	}

	public static <T> Pager getDqdpPager(JSONObject jsonObj, Class<T> clazz, String rskey) throws Exception {
		JSONArray jsonResponse = jsonObj.getJSONArray(rskey);
		List<T> list = new ArrayList<T>(jsonResponse.length());
		for (int i = 0; i < jsonResponse.length(); i++) {
			T tempObj = clazz.newInstance();
			if (tempObj instanceof String) {
				tempObj = (T) jsonResponse.get(i);
			} else {
				copyProperties(jsonResponse.getJSONObject(i), tempObj);
			}
			list.add(tempObj);
		}

		Pager pages = new Pager();
		// Paging counts are optional: the first missing key stops the remaining setters with a
		// warning, but the list is still attached below.
		try {
			pages.setCurrentPage(jsonObj.getInt("currPage"));
			pages.setTotalRows(jsonObj.getInt("totalRows"));
			pages.setTotalPages(jsonObj.getInt("maxPage"));
		} catch (JSONException e) {
			Log.w("dqdp-android", "获取分页数据出现异常", e);
		}

		pages.setPageData(list);
		return pages;

	}
}
