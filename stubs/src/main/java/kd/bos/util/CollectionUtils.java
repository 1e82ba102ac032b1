// Stand-in for the host platform: collection helpers (those of commons-collections).
package kd.bos.util;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}
