// Stand-in for the host platform: environment state (setting kd.bos.deploying=true while an upgrade runs).
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
    public static boolean isDeploying() {
        return Boolean.getBoolean("kd.bos.deploying");
    }
}
