// Host platform stand-in: localized texts; a text is returned as it is given.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
