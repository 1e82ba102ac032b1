// Stand-in for the host platform: a logger writing to standard error ("{}" marks take the arguments in turn).
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String msg, Object[] args, Throwable t) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        System.err.println(sb.append(msg.substring(from)));
        if (t != null) {
            t.printStackTrace();
        }
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args, null);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args, null);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t.getMessage()), new Object[0], t);
    }
}
