// Stand-in for the host platform: a named place in a rule check, under its parent.
package kd.bos.entity.botp;

public class CheckPoint {
    private final CheckPoint parent;
    private final String name;

    public CheckPoint(CheckPoint parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /** The names from the root down, "/"-joined, blank names left out. */
    public String getPath() {
        String up = parent == null ? "" : parent.getPath();
        return name == null || name.isEmpty() ? up : up.isEmpty() ? name : up + "/" + name;
    }
}
