/*
 * Groups converted entities under their entity key.
 */
package kd.bos.entity.ctbotp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The converted entities by entity key. */
public class CtExtendedDataEntitySet {
    /**
     * Insertion-ordered and final with no setter, so callers fill this same map through the
     * getter, and keys iterate in the order first added.
     */
    private final Map<String, List<CtExtendedDataEntity>> extDataEntityMap = new LinkedHashMap<>();

    public Map<String, List<CtExtendedDataEntity>> getExtDataEntityMap() {
        return extDataEntityMap;
    }
}
