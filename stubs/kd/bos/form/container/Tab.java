// Host platform stand-in: a tab container; it remembers the active tab, at first the first page its
// metadata lists ({"type": "tab", "pages": [...]}).
package kd.bos.form.container;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Host;

public class Tab extends Control {
    private String currentTab;

    @Override
    public void init(String key, FormView view) {
        super.init(key, view);
        Object spec = view.controlSpec(key);
        JSONArray pages = spec instanceof JSONObject ? ((JSONObject) spec).getJSONArray("pages") : null;
        currentTab = pages == null || pages.isEmpty() ? null : pages.getString(0);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        view.listen(key, "tabSelect", listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        // Only journals it; the platform's Tab switches the client's page.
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
