/*
 * Sorts Android widgets and custom components into a small set of kinds, and caches one array of
 * kinds per class name in a shared static map. On a miss, getTypes calls putType. putType walks
 * the class and each superclass up to Object and appends a getType result under each of those
 * names.
 */
package cn.com.do1.dqdp.android.common;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.do1.dqdp.android.component.IDqdpComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * 类型工具类
 * 
 */
public class ClassTypeUtil {

	/**
	 * Keyed by fully qualified class name, filled lazily and never cleared.
	 */
	static Map<String, ClassType[]> typeMap = new HashMap<String, ClassType[]>(100);

	/**
	 * 获取指定元素的类型
	 */
	public static ClassType[] getTypes(Object view) {
		String clsName = view.getClass().getName();
		if (!typeMap.containsKey(clsName)) {
			putType(view.getClass());
		}
		return typeMap.get(clsName);
	}

	private static void putType(Class viewCls) {
		if (viewCls == Object.class) {
			return;
		}
		String clsName = viewCls.getName();
		// An existing array is lengthened by one, so a superclass reached from several subclasses
		// gains one entry for each registration.
		ClassType[] oldType = typeMap.containsKey(clsName) ? typeMap.get(clsName) : new ClassType[0];
		ClassType currType = getType(viewCls);
		ClassType[] newType = new ClassType[oldType.length + 1];
		System.arraycopy(oldType, 0, newType, 0, oldType.length);
		newType[oldType.length] = currType;
		typeMap.put(clsName, newType);
		// Recursion stops once getSuperclass reaches Object.
		putType(viewCls.getSuperclass());
	}

	/*
	 * 类型枚举
	 */
	public enum ClassType {
		IDqdpComponent, TextView, EditText, ImageView, RadioButton, RadioGroup, CheckBox, Spinner,
	}

	/**
	 * Subclasses are tested before their parents: RadioButton, CheckBox and EditText all extend
	 * TextView, so testing TextView first would catch them; null is returned when no test matches.
	 */
	public static ClassType getType(Object view) {
		if (view instanceof IDqdpComponent) {
			return ClassType.IDqdpComponent;
		} else if (view instanceof RadioButton) {
			return ClassType.RadioButton;
		} else if (view instanceof CheckBox) {
			return ClassType.CheckBox;
		} else if (view instanceof EditText) { // edittext继承textview
			return ClassType.EditText;
		} else if (view instanceof TextView) {
			return ClassType.TextView;
		} else if (view instanceof ImageView) {
			return ClassType.ImageView;
		} else if (view instanceof RadioGroup) {
			return ClassType.RadioGroup;
		} else if (view instanceof Spinner) {
			return ClassType.Spinner;
		}
		return null;
	}

}
