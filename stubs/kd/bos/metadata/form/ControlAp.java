// Host platform stand-in: the design-time metadata of a form control (its key, and the statuses it is visible or locked in).
package kd.bos.metadata.form;

public class ControlAp {
    private String key;
    private String visible;
    private String lock;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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
