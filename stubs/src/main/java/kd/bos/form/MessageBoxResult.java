// Stand-in for the host platform: the answer to a confirmation box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes
}
