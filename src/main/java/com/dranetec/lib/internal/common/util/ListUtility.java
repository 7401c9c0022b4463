package com.dranetec.lib.internal.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtility {

    /**
     * Splits the list into consecutive lists of at most size items, e.g. 120 items by 50 give
     * 50, 50 and 20. Each part is a list of its own, not a view, so clearing or changing one
     * leaves the source and the other parts alone.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int start = 0; start < list.size(); start += size) {
            parts.add(new ArrayList<>(list.subList(start, Math.min(start + size, list.size()))));
        }
        return parts;
    }
}
