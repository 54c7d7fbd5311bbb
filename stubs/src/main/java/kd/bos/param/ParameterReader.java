/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParameterReader {

    /**
     * The saved parameter of a form: the row of entity "&lt;formId&gt;_param", null when the form
     * has no parameter entity or nothing was saved.
     */
    public static DynamicObject getBillParameter(String formId) {
        String entity = formId + "_param";
        return EntityMetadataCache.getDataEntityType(entity) == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[0]);
    }
}
