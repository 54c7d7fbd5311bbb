/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Flat rows keyed by the select items (their alias when one is given); a row for each element of
 * the collections that the paths walk.
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(OrmStore.query(OrmStore.type(entity), fields, filters, orderBy));
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = OrmStore.query(OrmStore.type(entity), fields, filters, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(rowType);
            row.forEach(obj::set);
            result.add(obj);
        }
        return result;
    }
}
