/*
 * Mutable paging settings with setters that return this, so calls can be chained; page number and
 * offset start at 0 and page size at 100.
 */
package com.obmedex.activity.storage;

public class DefaultPageable implements Pageable {

    private int pageNumber;
    /**
     * Set separately from the page number; nothing here derives one from the other.
     */
    private int offset;
    private int pageSize = 100;

    public DefaultPageable setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    public DefaultPageable setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public DefaultPageable setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public long getOffset() {
        // Widens the stored int to the long that the interface requires.
        return offset;
    }

}
