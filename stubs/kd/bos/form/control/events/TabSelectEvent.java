// Host platform stand-in: a tab page was selected.
package kd.bos.form.control.events;

public class TabSelectEvent {
    private final Object source;
    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        this.source = source;
        this.tabKey = tabKey;
    }

    public Object getSource() {
        return source;
    }

    public String getTabKey() {
        return tabKey;
    }
}
