// Stand-in for the host platform: runs an operation of an entity on data entities, as a page's operation does.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return Operations.execute(true, EntityMetadataCache.getDataEntityType(entityNumber), operationKey, dataEntities);
    }
}
