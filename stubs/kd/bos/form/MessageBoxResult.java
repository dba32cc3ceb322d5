// Host platform stand-in: the user's answer to a confirm box (OK answers Yes, Cancel answers Cancel).
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No,
    Cancel
}
