/*
 * Loads list data through a data source, a bundler and a parser, either replacing the list or
 * appending a page. The three processors are either bound directly or looked up on the activity
 * under one interface id. updateData and updatePageData set the append flag and both go through
 * runReq. The two helpers at the end bind, set the item class and load in one call.
 */
package cn.com.do1.dqdp.android.data.dqdp;

import cn.com.do1.dqdp.android.common.IlistItem;
import cn.com.do1.dqdp.android.control.BaseActivity;
import cn.com.do1.dqdp.android.data.BaseListAdapter;
import cn.com.do1.dqdp.android.data.IDataBundler;
import cn.com.do1.dqdp.android.data.IDataParser;
import cn.com.do1.dqdp.android.data.IDataSource;

/**
 * DQDP中列表数据联网加载使用到的列表适配器类，支持分页加载
 */
public class DataReqListAdapter extends BaseListAdapter {
    IDataSource ds;
    IDataBundler db;
    IDataParser dp;

    public void bindDataProcesser(IDataSource ds, IDataBundler db, IDataParser dp) {
        this.ds = ds;
        this.db = db;
        this.dp = dp;
    }

    public void bindDataProcesser(String interfaceId, BaseActivity activity) {
        ds = activity.getDataSourceById(interfaceId);
        db = activity.getDataBundlerById(interfaceId);
        dp = activity.getDataParserById(interfaceId);
    }

    /**
     * 一次性加载数据
     */
    @Override
    public void updateData() {

        super.setAppend(false);

        runReq();

    }

    /**
     * 以追加方式加载当前页数据
     */
    public void updatePageData() {

        super.setAppend(true);

        runReq();
    }

    /**
     * A bind method must run first: ds is used whenever a page name is set, and all three
     * processors go to runHttpReq.
     */
    private void runReq() {
        if (super.getPageName() != null) {
            // The index is sent as text. For example, a page name of "page" and an index of 2 bind
            // the value "2" under "page".
            ds.bindParam(super.getPageName(), String.valueOf(super.getPageIndex()));
        }

        super.getActivity().runHttpReq(ds, db, dp);

        // The base update runs only after the request call has returned.
        super.updateData();
    }

    /**
     * 是否还有更多数据
     */
    public boolean hasMoreData() {

        if (super.getPager() == null) {
            return false;
        }

        // More data exists only while the current index is below the pager's total. For example,
        // with index 3 and 3 total pages, 3 < 3 is false.
        if (getPageIndex() < getPager().getTotalPages()) {
            return true;
        }

        return false;
    }

    public void updatePageData(String dsId, Class<? extends IlistItem> itemHolderClz, String pageName) {
        bindDataProcesser(dsId, getActivity());
        bindItemClass(itemHolderClz);
        // The page name is set before loading so that runReq adds the page parameter to this
        // request.
        setPageName(pageName);
        updatePageData();
    }

    public void updateData(String dsId, Class<? extends IlistItem> itemHolderClz) {
        bindDataProcesser(dsId, getActivity());
        bindItemClass(itemHolderClz);
        updateData();
    }
}
