// Host platform stand-in: a list's cached page rows; the stand-in's lists cache none.
package kd.bos.list.query;

public class PageRowCacheUtils {
    public static void clearPageRowcache(String pageId, String listKey) {
    }
}
