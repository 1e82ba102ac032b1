// Stand-in for the host platform: collection helpers of the ORM (those of commons-collections).
package kd.bos.orm.util;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}
