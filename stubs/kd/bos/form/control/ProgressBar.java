// Host platform stand-in: a progress bar; the runner's "progress" step ticks it until it stops.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;
import kd.bos.runner.Host;

public class ProgressBar extends Control {
    private boolean stopped;

    public void addProgressListener(ProgresssListener listener) {
        view.listen(key, "progress", listener);
    }

    public void stop() {
        stopped = true;
        Host.log("progress " + key + " stopped");
    }

    public boolean isStopped() {
        return stopped;
    }
}
