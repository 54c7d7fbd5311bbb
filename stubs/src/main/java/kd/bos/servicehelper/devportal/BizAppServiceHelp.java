/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    /** The app of a form (bos_entityobject, pk = form number); null for an unknown form. */
    public static String getAppIdByFormNum(String formNum) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_entityobject", "bizappid",
                new QFilter[] {new QFilter("id", "=", formNum)});
        return rows.isEmpty() ? null : rows.get(0).getString("bizappid");
    }
}
