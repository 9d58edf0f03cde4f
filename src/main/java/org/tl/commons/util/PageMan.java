/*
 * Works out the paging numbers for a query result. The caller sets the current page and page size,
 * stores the total row count with setTotalRows, and then calls setPropertyByCurrentPage. That call
 * fills in the page count, clamps the current page, and derives the first row number and the
 * number of rows on the page. The getters are only meaningful after that call.
 */
package org.tl.commons.util;

/**
 * 分页管理类：由当前页、每页记录数与总记录数算出总页数、当前页第一条记录的序号和当前页记录数。
 */
public class PageMan {
    private int currentPage; // 当前页，从1开始
    private int eachPageRows; // 每页记录数
    /**
     * Defaults to true. When it is false, the total row count only reaches the end of the current
     * page.
     */
    private boolean useTotalRows = true; // 是否求总记录数
    private int totalRows; // 总记录数
    private int pageCount; // 总页数
    /**
     * Starts at 1, so an empty result still has a valid first row number.
     */
    private int firstRowInAll = 1; // 当前页第一条记录在全部记录中的序号，从1开始
    private int currentPageRows; // 当前页记录数

    /**
     * @param currentPage  当前页，从1开始
     * @param eachPageRows 每页记录数
     */
    public PageMan(int currentPage, int eachPageRows) {
        this.currentPage = currentPage;
        this.eachPageRows = eachPageRows;
    }

    /**
     * 由总记录数算出总页数，把当前页限定在1与总页数之间，再算出当前页第一条记录的序号和当前页记录数（最后一页可能不满）。
     */
    public void setPropertyByCurrentPage() {
        // Rounds up: 5 rows with 2 per page gives (5+1)/2 = 3 pages, and 0 rows gives 0 pages.
        // eachPageRows must be positive because it is the divisor.
        pageCount = (totalRows + eachPageRows - 1) / eachPageRows;
        // Clamps the page to the range 1 to pageCount; with 3 pages, page 9 becomes 3. With 0
        // pages the page becomes 1, because the outer max wins.
        currentPage = Math.max(1, Math.min(currentPage, pageCount));
        firstRowInAll = (currentPage - 1) * eachPageRows + 1;
        // The last page may be short: 5 rows on page 3 gives firstRowInAll 5 and min(2, 5-5+1) = 1
        // row. An empty result gives max(0, 0) = 0.
        currentPageRows = Math.max(0, Math.min(eachPageRows, totalRows - firstRowInAll + 1));
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getEachPageRows() {
        return eachPageRows;
    }

    public boolean isUseTotalRows() {
        return useTotalRows;
    }

    /**
     * @param useTotalRows 是否求总记录数，不求时总记录数取到当前页为止
     */
    public void setUseTotalRows(boolean useTotalRows) {
        this.useTotalRows = useTotalRows;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getFirstRowInAll() {
        return firstRowInAll;
    }

    public int getCurrentPageRows() {
        return currentPageRows;
    }
}
