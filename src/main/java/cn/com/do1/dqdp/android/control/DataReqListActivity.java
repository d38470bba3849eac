/*
 * Drives a paged list that loads the next page when the user drags upward while the last row is
 * visible. getListView registers the activity as the list's scroll, item-click and touch listener.
 * onTouch records the drag direction, onScroll marks whether the last row is in view, and
 * onScrollStateChanged combines both with the update flag to ask the bound adapter for another
 * page. onHttpOK puts the parsed result into the adapter or calls onEmptyResult, then clears the
 * update flag, so bindAdapter must be called before any data arrives.
 */
package cn.com.do1.dqdp.android.control;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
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
 * 有下拉更多数据功能的Activity,通过{@link DataReqListAdapter}进行列表内容相应控制
 */
public abstract class DataReqListActivity extends BaseListActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnTouchListener {

	private boolean isLastRow = false; // 是否为最后一行
	private DataReqListAdapter reqListAdapter;
	private boolean isUpdateRunning = false;

	public void bindAdapter(DataReqListAdapter listAdapter,
			DataReqListActivity activity) {
		this.reqListAdapter = listAdapter;
		// The adapter keeps this activity so that its page requests can be answered through
		// onHttpOK.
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
			Object data = dataParser.getAvalibelData();
			if (data == null) {
				onEmptyResult();
			} else if (data instanceof Pager) {
				Pager pager = (Pager) data;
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
		// The flag is cleared after every response, including image and empty ones; if it stayed
		// true, onScroll would keep isLastRow false and no further page would load.
		setUpdateRunning(false);
	}

	/**
	 * 当更新数据时被设置为真,并且不在监听滚动事件
	 */
	public boolean isUpdateRunning() {
		return isUpdateRunning;
	}

	public void setUpdateRunning(boolean isUpdateRunning) {
		this.isUpdateRunning = isUpdateRunning;
	}

	private float _dqdp_lastPointY = 0.0f;
	private boolean flipUP = false;// 按下并向上滑

	public boolean onTouch(View v, MotionEvent ev) {
		// 记录当前点,并与上一个点比较判断是否向上滑动
		if (_dqdp_lastPointY == 0.0f) {
			this.isLastRow = false;
			_dqdp_lastPointY = ev.getY();
		} else {
			// Screen y grows downward, so a negative difference means the finger moved up; for
			// example, going from 400 to 350 gives -50 and flipUP becomes true.
			flipUP = ev.getY() - _dqdp_lastPointY < 0;// 向上滑动
			_dqdp_lastPointY = ev.getY();// 赋值当前位置
		}
		return super.onTouchEvent(ev);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// A load starts only on a touch-driven scroll that begins with the last row visible,
			// after an upward move, and with no request pending. Setting the flag before
			// updatePageData stops further drags from starting a second request.
			if (this.isLastRow && flipUP && !this.isUpdateRunning) {
				if (this.reqListAdapter.hasMoreData()) {
					this.isLastRow = false;
					this.setUpdateRunning(true);
					this.reqListAdapter.addPage();
					this.reqListAdapter.updatePageData();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The last row counts as visible when the first visible index plus the visible count equals
	 * the total, for example 15 + 5 == 20. An empty list or a pending update always gives false.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 是否滚动到最后行
		this.isLastRow = (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount > 0 && !this.isUpdateRunning);

	}

	/**
	 * 获取绑定List
	 * 
	 * @param listView
	 *            id
	 */
	public ListView getListView(int listView) {
		ListView lv = (ListView) findViewById(listView);
		// Callers get a list that is already wired to all three listeners this class needs for
		// paging.
		lv.setOnScrollListener(this);
		lv.setOnItemClickListener(this);
		lv.setOnTouchListener(this);
		return lv;
	}
}
