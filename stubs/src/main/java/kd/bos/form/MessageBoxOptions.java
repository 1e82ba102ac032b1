// Stand-in for the host platform: the buttons of a confirmation box.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}
