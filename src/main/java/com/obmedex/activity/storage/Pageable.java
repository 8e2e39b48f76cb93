/*
 * Describes a page request by page number, page size and starting offset.
 */
package com.obmedex.activity.storage;

public interface Pageable {

    int getPageNumber();
    int getPageSize();
    long getOffset();

}
