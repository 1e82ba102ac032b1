// Stand-in for the host platform: a frame control showing the page at its source URL.
package kd.bos.form.control;

public class IFrame extends Control {
    private String src;

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }
}
