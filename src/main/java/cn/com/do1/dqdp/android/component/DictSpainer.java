/*
 * Spinner that shows dictionary entries as DictItem rows and keeps the chosen entry's key as its
 * value. setDictSource asks the bound activity to run a request for one dictionary type, and the
 * response callback builds the item list. setListData then installs the adapter and reapplies any
 * key stored earlier by setValue. bindActivity must run first, and its activity must be a
 * DataReqActivity, because it both builds the adapter and sends the request.
 */
package cn.com.do1.dqdp.android.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cn.com.do1.dqdp.android.component.dqdp.DictItem;
import cn.com.do1.dqdp.android.control.BaseActivity;
import cn.com.do1.dqdp.android.control.DataReqActivity;
import cn.com.do1.dqdp.android.data.IDataBundler;
import cn.com.do1.dqdp.android.data.IDataParser;
import cn.com.do1.dqdp.android.data.IDataSource;
import cn.com.do1.dqdp.android.data.JSONBundler;
import cn.com.do1.dqdp.android.data.dqdp.DqdpDataParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DictSpainer for dictionary..
 * 用于展示
 * 
 */
public class DictSpainer extends Spinner implements IDqdpComponent, AdapterView.OnItemSelectedListener {

	private BaseActivity activity;

	private ArrayAdapter<DictItem> adapter;
	/**
	 * One-slot holder for the selected key. onNothingSelected empties the slot.
	 */
	private String[] selected = new String[1];
	private boolean isSingle = true;
	private BaseComponent baseComponent;

	public DictSpainer(Context context) {
		super(context);
		this.baseComponent = new BaseComponent(context);
	}

	public DictSpainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.baseComponent = new BaseComponent(context, attrs);
	}

	public DictSpainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.baseComponent = new BaseComponent(context, attrs, defStyle);
	}

	@Override
	public String getValue() {
		return selected == null ? null : selected[0];
	}

	@Override
	public String[] getValues() {
		return selected;
	}

	/**
	 * Stores the key even when no adapter exists yet, so a value set before the data loads is
	 * selected later by setListData. Once data is present, it scans every item, so the last item
	 * whose key equals the value ends up selected.
	 */
	@Override
	public void setValue(String value) {
		selected[0] = value;
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i).getKey().equals(value)) {
					setSelection(i);
				}
			}
		}
	}

	public void setDictSource(IDataSource ds, final String dictTypeName) {
		// The callback expects an object holding an array under dictTypeName, whose elements map
		// keys to objects with a desc field. For example, {"sex":[{"1":{"desc":"Male"}}]} yields
		// item ("1","Male"). On a JSONException the trace is printed and the list is left
		// unchanged.
		IDataBundler db = new JSONBundler("_dictdb", activity) {
			@Override
			public void setData(Object valueObject) {
				try {
					JSONObject typeJso = (JSONObject) valueObject;
					JSONArray array = typeJso.getJSONArray(dictTypeName);
					List<DictItem> ls = new ArrayList<DictItem>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject dict = (JSONObject) array.get(i);
						Iterator keys = dict.keys();
						while (keys.hasNext()) {
							String key = keys.next().toString();
							DictItem item = new DictItem(key, dict.getJSONObject(key).getString("desc"));
							ls.add(item);
						}
						
					}
					setListData(ls);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// Sends the dictionary type as a request parameter; the activity then runs the request
		// with this parser and bundler.
		ds.bindParam("searchValue['_dictType']", dictTypeName);
		IDataParser parser = new DqdpDataParser();

		((DataReqActivity) activity).runHttpReqSilent(ds, db, parser);
	}

	@Override
	public void addValue(String value) {

	}

	@Override
	public BaseComponent getDqdpAttrs() {
		return baseComponent;
	}

	public void setListData(List<DictItem> list) {
		adapter = new ArrayAdapter<DictItem>(activity, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
		setOnItemSelectedListener(this);

		// setListData replaces the adapter, so a key stored before the list existed has to be
		// selected again here.
		if (selected[0] != null) {
			setValue(selected[0]);
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (isSingle)
			setValue(adapter.getItem(position).getKey());
		else
			addValue(adapter.getItem(position).getKey());

		parent.setVisibility(View.VISIBLE);
	}

	public void onNothingSelected(AdapterView<?> parent) {
		selected[0] = null;
		parent.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the touched view and returns false, so the touch is not consumed; the selection
	 * callbacks make the parent visible again.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		v.setVisibility(View.INVISIBLE);

		return false;
	}

	public void onFocusChange(View v, boolean hasFocus) {
		v.setVisibility(View.VISIBLE);

	}

	public void bindActivity(BaseActivity activity) {
		this.activity = activity;

	}
}
