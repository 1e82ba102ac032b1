// Stand-in for the host platform: stores data entities (new ones get ids) through the ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        ORM.create().save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        ORM.create().save(dataEntities);
    }
}
