// Host platform stand-in: listens to picks made in a field's F7 list.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    default void afterF7Select(AfterF7SelectEvent evt) {
    }
}
