// Host platform stand-in: a control of a form's metadata, with its key, caption, and the statuses it is visible or locked in.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private final String key;
    private final LocaleString name;
    private String visible;
    private String lock;

    public ControlAp(String key, String name) {
        this.key = key;
        this.name = new LocaleString(name);
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    /** The statuses the control shows in, comma-separated ("" none); null when not set. */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    /** The statuses the control is locked in, comma-separated ("" none); null when not set. */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }
}
