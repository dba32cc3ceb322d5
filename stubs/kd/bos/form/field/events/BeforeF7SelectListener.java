// Host platform stand-in: listens to a field's F7 list about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    default void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
