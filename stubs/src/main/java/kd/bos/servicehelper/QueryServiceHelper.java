// Stand-in for the host platform: queries returning plain rows of the selected fields.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().queryOne(entityName, selectFields, filters);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        // This stub never uses algoKey, and its rows come straight from the ORM query with orderBy
        // and top, whereas the platform also uses algoKey to name the resulting data set.
        return new DataSet(ORM.create().query(entityName, selectFields, filters, orderBy, top));
    }
}
