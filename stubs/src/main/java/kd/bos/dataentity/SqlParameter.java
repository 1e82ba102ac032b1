// Stand-in for the host platform: a SQL parameter (bound by position; its name and type are not needed by H2).
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
