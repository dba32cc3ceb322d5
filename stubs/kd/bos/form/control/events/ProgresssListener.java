// Host platform stand-in: marks a form plug-in as listening to a progress bar. The plug-ins call
// none of its members; the progress refresh they override (updateData) belongs to their base class.
package kd.bos.form.control.events;

public interface ProgresssListener {
    /** A tick of the bar (the runner's "progress" step); the base class implements it. */
    void onProgress(ProgressEvent e);
}
