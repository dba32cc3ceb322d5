// Host platform stand-in: where a form is shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage,
    Modal
}
