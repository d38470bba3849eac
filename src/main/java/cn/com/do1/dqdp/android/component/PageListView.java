/*
 * ListView with a pull-down header that reloads page 1 and a pull-up footer that loads the next
 * page. init adds one header row and one footer row, and onScroll records whether the first or
 * last row is reached. onTouch tracks drag direction from successive Y positions and feeds
 * synthetic scroll states to onScrollStateChanged, which reveals the header or footer once a drag
 * passes 10 pixels. Releasing the finger over a visible header or footer asks the adapter for a
 * page and sets isUpdateRunning. handleDataChanged clears that flag when the new data reaches the
 * list.
 */
package cn.com.do1.dqdp.android.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.do1.dqdp.android.data.BaseListAdapter;
import cn.com.do1.dqdp.android.data.dqdp.DataReqListAdapter;

@TargetApi(Build.VERSION_CODES.BASE)
public class PageListView extends ListView implements IDqdpComponent,AbsListView.OnScrollListener,View.OnTouchListener {

	private boolean isLastRow = false;
	private boolean isUpdateRunning = false;
	
	private boolean isFirstRow = true;

	private float _dqdp_lastPointY = 0;
	private boolean flipUP = false;
	private boolean flipDown = false;
	private float startY = 0;
	private Context context;

	private LinearLayout footerView;
	private View headerView;

	private BaseComponent baseComponent;
	public PageListView(Context context) {
		super(context);
		this.baseComponent = new BaseComponent(context);
		init(context);
	}

	public PageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.baseComponent = new BaseComponent(context, attrs);
		init(context);
	}

	public PageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.baseComponent = new BaseComponent(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 初始化 设置listView的headView与footerView
	 * 
	 * @param context
	 */
	public void init(Context context) {
		// context must be set first, because getHeaderView and getFooterView build their rows with
		// it.
		this.context = context;
		this.addHeaderView(getHeaderView()); //set headerview...
		this.addFooterView(getFooterView());//set footerview	
	 	this.setOnScrollListener(this);
		this.setOnTouchListener(this);
		// Position 0 is the header row, so selecting 1 starts the list at the row after it.
		this.setSelection(1);
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Passes 1, the number of header rows that init adds ahead of the data rows.
		if(adapter instanceof BaseListAdapter)
		{
			((BaseListAdapter)adapter).setPositionStart(1);
		}
		super.setAdapter(adapter);
		// Both rows start collapsed after every adapter change; only a drag reveals them.
		hideFooter();
		hideHeader();// init view invisible
	}

	/**
	 * getValue() 目前无值
	 * @return 
	 */
	@Override
	public String getValue() { 
		return null;
	}

	/**
	 * getValues() -- 目前无值
	 * @return 无值
	 */
	@Override
	public String[] getValues() {
		return new String[0];
	}

	/**
	 * setValue()--目前无值
	 * @param  value
	 */
	@Override
	public void setValue(String value) {

	}

	/**
	 * addValue() -- 目前无值
	 * @param value 
	 */
	@Override
	public void addValue(String value) {

	}

	/**
	 * getDqdpAttrs()
	 * @return baseComponent 基础组件成员
	 */
	public BaseComponent getDqdpAttrs() {
		return baseComponent;
	}
	
	

	@Override
	public boolean onTouch(View rootView, MotionEvent ev) {
		
		
		 boolean fingerUp=false;
	        // ACTION_DOWN and ACTION_UP report FLING then IDLE, which onScrollStateChanged
	        // ignores. Every other action reports TOUCH_SCROLL, the only state that can reveal the
	        // header or footer.
	        switch (ev.getAction())
	        {
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_DOWN:
	                fingerUp = true;
	                break;
	            default:
	                fingerUp = false;
	        }
	 
	        if (fingerUp)
	        {
	            onScrollStateChanged((AbsListView)rootView,  OnScrollListener.SCROLL_STATE_FLING);
	            onScrollStateChanged((AbsListView)rootView,  OnScrollListener.SCROLL_STATE_IDLE);
	        } else
	        {
	            onScrollStateChanged((AbsListView)rootView,  OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	        }

		// startY anchors the current drag and is cleared on ACTION_UP, so the next touch takes a
		// fresh anchor.
		if (this.startY == 0) {
			startY = ev.getY();
		}

		// The first event only records a position; later events compare against the previous Y.
		// Moving from 300 to 280 sets flipUP true and flipDown false, and zero movement keeps both
		// previous flags.
		if (_dqdp_lastPointY == 0) {
			_dqdp_lastPointY = ev.getY();
		} else {
			// calculate up/down
			flipUP = ev.getY() - _dqdp_lastPointY < 0 ||
					((ev.getY() - _dqdp_lastPointY == 0) && flipUP);
			flipDown = ev.getY() - _dqdp_lastPointY > 0 ||
					((ev.getY() - _dqdp_lastPointY == 0)&& flipDown);

			// Moving against the revealed row collapses it again, so pulling back cancels the
			// refresh or load.
			if (flipUP && getHeaderView().getVisibility() == View.VISIBLE && (ev.getY() - _dqdp_lastPointY != 0)) { // flipUp
				hideHeader();
			}

			if (flipDown && getFooterView().getVisibility() == View.VISIBLE && (ev.getY() - _dqdp_lastPointY != 0)) { // flipDown
				hideFooter();
			}

			_dqdp_lastPointY = ev.getY();
		}

		// eventEnd...
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			startY = 0;

			// The adapter must be a DataReqListAdapter, either directly or inside the
			// HeaderViewListAdapter that ListView uses when header or footer views are present;
			// any other adapter fails this cast.
			DataReqListAdapter lstAdp = this
					.getAdapter() instanceof HeaderViewListAdapter ? (DataReqListAdapter) ((HeaderViewListAdapter) this
					.getAdapter()).getWrappedAdapter()
					: (DataReqListAdapter) this.getAdapter();

			// footer pull...
			if (isLastRow && flipUP && !isUpdateRunning && lstAdp.hasMoreData()
					&& getFooterView().getVisibility() == View.VISIBLE) {
				// The flag is set before the request, so further releases cannot start a second
				// load until handleDataChanged clears it.
				setUpdateRunning(true);
				lstAdp.addPage();
				lstAdp.updatePageData();

				// hide footer
				hideFooter();
			}

			// header pull...
			if (isFirstRow && flipDown && !isUpdateRunning
					&& getHeaderView().getVisibility() == View.VISIBLE) {
				setUpdateRunning(true);
				// A header pull restarts at page 1 instead of adding a page.
				lstAdp.setPageIndex(1);
				lstAdp.updatePageData();

				// hide header
				hideHeader();
			}

		}
      // Passes the event to ListView's own handling so normal scrolling continues, and returns its
      // result.
      return super.onTouchEvent(ev);
	}
	
	@Override
    public void onScrollStateChanged(AbsListView rootView, int scrollState) {
    	Log.d("dqdp",String.format("isfirst:%s,islast:%s,up:%s,down:%s,scrollState:%d",isFirstRow,isLastRow,flipUP,flipDown,scrollState));
            // Only TOUCH_SCROLL is acted on, whether it comes from the platform or from onTouch.
            switch (scrollState) {
	            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		            {

		                DataReqListAdapter lstAdp = this
		                    .getAdapter() instanceof HeaderViewListAdapter ? (DataReqListAdapter) ((HeaderViewListAdapter) this
		                    .getAdapter()).getWrappedAdapter()
		                    : (DataReqListAdapter) this.getAdapter();
		
		                // footer pull...
		                if (isLastRow && flipUP && !isUpdateRunning && lstAdp.hasMoreData()) {
		                	 // The footer appears only when the finger has moved up more than 10
		                	 // pixels from startY, e.g. startY 500 and last Y 485. A downward move
		                	 // instead moves startY to the current point, so the distance is
		                	 // measured afresh.
		                	 if(startY>_dqdp_lastPointY) {
		                    if (getFooterView().getVisibility() == View.GONE && Math.abs(startY-_dqdp_lastPointY)>10) {
 		                      showFooter(); 
		                    }
	                }else {
                    		this.startY  = this._dqdp_lastPointY;
                    	}
			    }
	
			    // header pull...
			    if (isFirstRow && flipDown && !isUpdateRunning && Math.abs(startY-_dqdp_lastPointY)>10){
				    // This is the header counterpart, with the 10-pixel check made in the
				    // enclosing condition. startY 200 and last Y 215 show the header, while an
				    // upward move rebases startY.
				    if(startY<_dqdp_lastPointY){
	                    	if (getHeaderView().getVisibility() == View.GONE) {
	                   			showHeader();
	                    	}
			    }else{
                        	this.startY  = this._dqdp_lastPointY;
                        }
			    }
				 break;
	            }
	            default:
	            	break;
            }
        
    }
 
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }
    @Override
     protected void handleDataChanged() {
		 // The list calls this when it processes changed adapter data, so clearing the flag here
		 // reopens pulls once the requested page has arrived.
		 setUpdateRunning(false);  //means load data finish...
		 super.handleDataChanged();
    }
	
	/**
	 * hideFooter()--将footerView进行隐藏
	 */
	private void hideFooter(){
		// The -60 top padding matches the 60-pixel text height, so together with GONE no blank
		// strip remains.
		footerView.setPadding(0, -60, 0, 0);
		footerView.setVisibility(View.GONE);
	}

	/**
	 * hideHeader()--将headerView进行隐藏
	 */
	private void hideHeader(){
        headerView.setPadding(0,-1 * headerView.getHeight(),0,0);
		headerView.setPadding(0, -60, 0, 0);
		headerView.setVisibility(View.GONE);
	}

	/**
	 * showFooter()--显示footerView
	 */
	private void showFooter(){
		footerView.setPadding(0, 0, 0, 0);
		footerView.setVisibility(View.VISIBLE);
	}

	/**
	 * showHeader()--显示headerView
	 */
	private void showHeader(){
		headerView.setPadding(0, 0, 0, 0);
		headerView.setVisibility(View.VISIBLE);
	}

	/**
	 * getFooterView()--获取自定义footerView
	 * @return footerView 
	 */
	public View getFooterView() {
		// Built once and cached, so init and the visibility checks in onTouch all work on the same
		// row.
		if (footerView != null) {
			return footerView;
		}
		TextView list_foot_more;
		list_foot_more = new TextView(context);
		list_foot_more.setHeight(60);
		list_foot_more.setText("松开加载更多...");
		list_foot_more.setPadding(0, 10, 0, 10);
		list_foot_more.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		list_foot_more.setGravity(Gravity.CENTER);
		LinearLayout foot = new LinearLayout(context);
		foot.addView(list_foot_more);
		footerView = foot;
		return footerView;
	}

	/**
	 * 获取自定义headerView--TextView
	 * @return headerView 新增加的headerView
	 */
	public View getHeaderView() {	 
		// Built lazily like the footer, but with refresh text.
		if (headerView != null) {
			return headerView;
		}

		TextView list_header_more;
		list_header_more = new TextView(context);
		list_header_more.setHeight(60);
		list_header_more.setText("松开刷新...");
		list_header_more.setPadding(0, 10, 0, 10);
		list_header_more.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
				list_header_more.setGravity(Gravity.CENTER);
		LinearLayout head = new LinearLayout(context);
		head.addView(list_header_more);
		headerView = head;
		 
	    return headerView;		 
	}

	 

	public boolean isUpdateRunning() {
		return isUpdateRunning;
	}

	public void setUpdateRunning(boolean isUpdateRunning) {
		this.isUpdateRunning = isUpdateRunning;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		 Log.d("dqdp",String.format("firstVisibleItem:%s,visibleItemCount:%s,totalItemCount:%s",firstVisibleItem,visibleItemCount,totalItemCount));
		// totalItemCount includes the header and footer rows; e.g. first 5 plus 7 visible equals a
		// total of 12, which makes isLastRow true. Both flags stay false while an update runs,
		// which blocks new pulls.
		isLastRow = (firstVisibleItem+visibleItemCount == totalItemCount) && totalItemCount > 0
				&& !isUpdateRunning;
		isFirstRow = firstVisibleItem == 0 && !isUpdateRunning;
	}

}
