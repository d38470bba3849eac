/*
 * Non-paging counterpart of the scroll-loading list activity: parsed results go to a bound
 * DataReqListAdapter with no loading triggered by scrolling. getListView registers only the
 * item-click listener. onHttpOK passes image results to the base class, null or empty results to
 * onEmptyResult, and Pager or Collection results into the adapter.
 */
package cn.com.do1.dqdp.android.control;

import android.util.Log;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.do1.dqdp.android.common.Pager;
import cn.com.do1.dqdp.android.data.IDataBundler;
import cn.com.do1.dqdp.android.data.IDataParser;
import cn.com.do1.dqdp.android.data.ImageParser;
import cn.com.do1.dqdp.android.data.dqdp.DataReqListAdapter;

import java.util.Collection;
import java.util.List;

/**
 * 自定义Activity,有数据提示功能的,数据通过Adapter来绑定<br>
 * 界面只有LIST和自定义Adapter的列表<br>
 * veiw应该包括:<br>
 * 1.必须包含一个ListView<br>
 * 
 */
public abstract class PageListActivity extends BaseListActivity implements
		AdapterView.OnItemClickListener {

	private DataReqListAdapter reqListAdapter;

	@SuppressWarnings("unchecked")
	public void bindAdapter(DataReqListAdapter listAdapter,
			BaseListActivity activity) {
		this.reqListAdapter = listAdapter;
		// bindAdapter must run before the first response; onHttpOK writes into reqListAdapter
		// directly.
		reqListAdapter.setActivity(activity);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onHttpOK(IDataBundler dataBundler, IDataParser dataParser)
			throws Exception {
		Log
				.d("dqdp-android", this.getClass().getName()
						+ "收到onHttpOK消息");
		if (dataParser instanceof ImageParser) {
			super.onHttpOK(dataBundler, dataParser);
		} else {
			// Results that are neither a Pager nor a Collection fall through with no action.
			Object data = dataParser.getAvalibelData();
			if (data == null) {
				onEmptyResult();
			} else if (data instanceof Pager) {
				Pager pager = (Pager) data;
				// A Pager whose page data is null or empty is treated like an empty result, the
				// same as an empty collection.
				if (pager.getPageData() == null || pager.getPageData().isEmpty()) {
					onEmptyResult();
				} else {
					this.reqListAdapter.setPager(pager);
				}
			} else if (data instanceof Collection) {
				Collection list = (Collection) data;
				if (list.isEmpty()) {
					onEmptyResult();
				} else {
					this.reqListAdapter.setDataList((List) data);
				}
			}
		}
	}

	/**
	 * 获取绑定List
	 * @param listView id
	 */
	public ListView getListView(int listView) {
		ListView lv = (ListView) findViewById(listView);
		lv.setOnItemClickListener(this);
		return lv;
	}
}
