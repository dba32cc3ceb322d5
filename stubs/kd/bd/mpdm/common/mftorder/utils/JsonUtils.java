// Stand-in for the manufacturing data module's JSON helper: a JSON array as a list, whole numbers as Long.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

public final class JsonUtils {
    private JsonUtils() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List jsonToList(String json) {
        List list = new ArrayList();
        if (json == null || json.trim().isEmpty()) {
            return list;
        }
        for (Object o : JSON.parseArray(json)) {
            list.add(o instanceof Integer ? Long.valueOf((Integer) o) : o);
        }
        return list;
    }
}
