/*
 * Holds one page of a list plus the numbers needed for navigation. of does the slicing, and the
 * constructor clamps the values so page always lies within 1 to totalPages.
 */
package com.valrevo.core;

import java.util.List;

/** 不可变的页切片。 */
public record Page<T>(List<T> items, int page, int pageSize, int totalItems, int totalPages) {
    public Page {
        items = items == null ? List.of() : List.copyOf(items);
        pageSize = Math.max(1, pageSize);
        totalItems = Math.max(0, totalItems);
        totalPages = Math.max(1, totalPages);
        page = Math.max(1, Math.min(page, totalPages));
    }

    /** 把列表切片为第 {@code requestedPage} 页。请求页越界时被夹紧到有效范围。 */
    public static <T> Page<T> of(List<T> all, int requestedPage, int requestedSize) {
        int size = Math.max(1, requestedSize);
        int total = all == null ? 0 : all.size();
        // Rounds up: 23 items at size 10 give 3 pages, so a request for page 5 becomes page 3 and
        // holds items 20 to 22. An empty list still has one empty page.
        int pages = Math.max(1, (total + size - 1) / size);
        int page = Math.max(1, Math.min(requestedPage, pages));
        int from = Math.min(total, (page - 1) * size);
        int to = Math.min(total, from + size);
        List<T> slice = total == 0 ? List.of() : List.copyOf(all.subList(from, to));
        return new Page<>(slice, page, size, total, pages);
    }

    public boolean hasNext() {
        return page < totalPages;
    }

    public boolean hasPrevious() {
        return page > 1;
    }
}
