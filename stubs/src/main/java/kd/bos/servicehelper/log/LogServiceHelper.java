// Stand-in for the platform's operation log service, written from this project's calls: entries go to bos_log.
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogServiceHelper {
    public static void addLog(long userId, String bizObjId, String opName, String opDescription) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log");
        log.set("user", userId);
        log.set("bizobj", bizObjId);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
