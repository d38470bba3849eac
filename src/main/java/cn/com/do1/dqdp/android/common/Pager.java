/*
 * Plain holder of one page of results with its paging counts. Nothing here keeps currentPage,
 * totalRows and totalPages consistent with each other or with pageData, so whoever fills a Pager
 * must set each value.
 */
package cn.com.do1.dqdp.android.common;

import java.util.List;

/**
 * 分页数据
 */
public class Pager {

	private int currentPage;
	private int totalRows;
	private int totalPages;
	private List pageData;

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public List getPageData() {
		return pageData;
	}

	public void setPageData(List pageData) {
		this.pageData = pageData;
	}
}
