// Host platform stand-in: a tab container; it remembers the active tab.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.runner.Host;

public class Tab extends Control {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        view.listen(key, "tabSelect", listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        Host.log("activetab " + key + " " + tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The user selects a tab page (the runner's tab step). */
    public void setCurrentTab(String tabKey) {
        currentTab = tabKey;
    }
}
