/*
 * Read-only paging totals: the number of pages and the total element count.
 */
package com.obmedex.activity.storage;

public interface Page<T> {

    int getTotalPages();

    long getTotalElements();

}
