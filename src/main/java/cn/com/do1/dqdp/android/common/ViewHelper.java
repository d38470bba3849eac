/*
 * Reads and writes widget values generically: each public method resolves the view, classifies it
 * with ClassTypeUtil.getType and switches on the result. Text views exchange strings and image
 * views exchange drawables. Radio buttons, radio groups and check boxes exchange the value the
 * activity has bound to a button id rather than a checked flag, so writing checks exactly the
 * buttons whose bound value equals the given one. IDqdpComponent views use their own getValue and
 * setValue, with optional truncation and HTML rendering.
 */
package cn.com.do1.dqdp.android.common;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.do1.dqdp.android.component.IDqdpComponent;
import cn.com.do1.dqdp.android.control.BaseActivity;

/**
 * <p>
 * Description: <br />
 * 视图助手,主要用于取值与赋值
 * </p>
 * 
 */
public class ViewHelper {

	/**
	 * <p>
	 * getValue:(获取View Value值) .
	 * </p>
	 * 
	 * @param v
	 * @param activity
	 * @return Object
	 */
	public static Object getValue(View v, BaseActivity activity) {
		// Views that match no case fall to default and read as null.
		switch (ClassTypeUtil.getType(v)) {
		case TextView:
			return ((TextView) v).getText().toString();
		case EditText:
			return ((TextView) v).getText().toString();
		case ImageView:
			return ((ImageView) v).getDrawable();
		case RadioButton:
			return getRadioValue((RadioButton) v, activity);
		case RadioGroup:
			// Returns the bound value of the checked button; with none checked, Android reports -1
			// as the id.
			return getRadioGroupValue((RadioGroup) v, activity);
		case CheckBox:
			return getCheckBoxValue((CheckBox) v, activity);
		case IDqdpComponent:
			return (((IDqdpComponent) v).getValue());
		default:
			return null;
		}
	}

	private static Object getRadioGroupValue(RadioGroup v, BaseActivity activity) {
		return activity.getBindValue(v.getCheckedRadioButtonId());
	}

	private static Object getRadioValue(RadioButton v, BaseActivity activity) {
		return activity.getBindValue(v.getId());

	}

	private static Object getCheckBoxValue(CheckBox v, BaseActivity activity) {
		return activity.getBindValue(v.getId());
	}

	/**
	 * <p>
	 * setValue:(赋值View的值) .
	 * </p>
	 * 
	 * @param v
	 * @param value
	 * @param activity
	 *            void
	 */
	public static void setValue(View v, Object value, BaseActivity activity) {
		switch (ClassTypeUtil.getType(v)) {
		case TextView:
			((TextView) v).setText(value.toString());
			break;
		case EditText:
			((EditText) v).setText(value.toString());
			break;
		case ImageView:
			((ImageView) v).setImageDrawable((Drawable) value);
			break;
		case RadioButton:
			setRadioValue(v, value, activity);
			break;
		case RadioGroup:
			RadioGroup rg = (RadioGroup) v;
			// Only direct RadioButton children are visited, and each is checked or unchecked on
			// its own, so none stays checked if no bound value matches.
			for (int i = 0; i < rg.getChildCount(); i++) {
				View tempView = rg.getChildAt(i);
				if (tempView instanceof RadioButton) {
					setRadioValue(tempView, value, activity);
				}
			}
			break;
		case CheckBox:
			if (value.equals(getCheckBoxValue((CheckBox) v, activity))) {
				((CheckBox) v).setChecked(true);
			} else {
				((CheckBox) v).setChecked(false);
			}
			break;
		case IDqdpComponent:
			IDqdpComponent cpt = (IDqdpComponent) v;
			int showLength = cpt.getDqdpAttrs().getShowLength();
			// Long text is cut to showLength characters plus an ellipsis, e.g. showLength 5 and
			// "abcdefgh" gives "abcde......"; a showLength of 0 or less turns this off.
			if (value!=null&&value instanceof CharSequence && showLength > 0 && ((CharSequence) value).length() > showLength) {
				value = value.toString().substring(0, showLength) + "......";
			}
			// HTML rendering bypasses the component's own setValue and writes straight into the
			// TextView.
			if (cpt.getDqdpAttrs().isShowHTML() && v instanceof TextView) {
				((TextView) v).setText(Html.fromHtml(value.toString()));
			} else {
				((IDqdpComponent) v).setValue(value.toString());
			}
			break;
		}
	}

	private static void setRadioValue(View v, Object value, BaseActivity activity) {
		if (value.equals(getRadioValue((RadioButton) v, activity))) {
			((RadioButton) v).setChecked(true);
		} else {
			((RadioButton) v).setChecked(false);
		}
	}

	public static String getStringValue(int resId, BaseActivity activity) {
		View view = activity.findViewById(resId);
		return getStringValue(view, activity);
	}

	/**
	 * <p>
	 * getStringValue:(获取字符串值) .
	 * </p>
	 * 
	 * @param view
	 * @param activity
	 * @return String
	 */
	private static String getStringValue(View view, BaseActivity activity) {
		// String.valueOf turns the null from a view that matches no case into the text "null".
		return String.valueOf(getValue(view, activity));
	}

	public static Object getValue(int resId, BaseActivity activity) {
		return getValue(activity.findViewById(resId), activity);
	}

	public static void setValue(int resId, Object value, BaseActivity activity) {
		setValue(activity.findViewById(resId), value, activity);
	}
}
