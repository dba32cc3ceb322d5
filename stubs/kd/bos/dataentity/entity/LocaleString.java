// Host platform stand-in: a text in the user's language (one language here).
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
