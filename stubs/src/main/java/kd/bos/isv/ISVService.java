// Stand-in for the host platform: the current ISV, named by the setting kd.bos.isv (blank when not set).
package kd.bos.isv;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kd.bos.isv", ""));
    }
}
