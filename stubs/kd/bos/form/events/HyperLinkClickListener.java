// Host platform stand-in: listens to hyperlink clicks on a grid or list.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
