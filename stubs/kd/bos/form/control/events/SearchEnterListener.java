// Host platform stand-in: listens to texts entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent evt) {
    }
}
