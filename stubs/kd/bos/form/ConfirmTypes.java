// Host platform stand-in: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
