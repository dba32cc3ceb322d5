// Stands in for the mpdm list splitter: a list in consecutive parts of a bounded size.
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

public class AverageAssignUtil {

    /** The list in consecutive parts of at most maxSize items, in order. */
    public static <T> List<List<T>> getAssignListByMaxSize(List<T> list, int maxSize) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += maxSize) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + maxSize))));
        }
        return parts;
    }
}
