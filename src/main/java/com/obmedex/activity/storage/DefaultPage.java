/*
 * Holds one page of items, the pageable that produced them and the total element count; the item
 * list is stored as given.
 */
package com.obmedex.activity.storage;

import java.util.List;

public class DefaultPage<T> implements Page<T> {

    private final List<T> items;
    private final Pageable pageable;
    private final long count;

    public DefaultPage(List<T> items, Pageable pageable, long count) {
        this.items = items;
        this.pageable = pageable;
        this.count = count;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getTotalPages() {
        // Rounds up so that a partial last page counts: 250 elements at a page size of 100 gives
        // ceil(2.5) = 3 pages.
        return (int) Math.ceil((double) getTotalElements() / pageable.getPageSize());
    }

    @Override
    public long getTotalElements() {
        return count;
    }

}
