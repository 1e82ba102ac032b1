// Stand-in for the host platform: deletes the data entities a filter selects, with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return ORM.create().delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }
}
