// Stand-in for the platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper, written from this
// project's calls: an app's parameters are one JSON row per org in t_bas_sysparameter, under the app's parameter
// form registered in t_bas_sysparaconsole.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        String data = DB.query(DBRoute.base, "select p.fdata from t_bas_sysparameter p inner join t_bas_sysparaconsole c"
                + " on p.fparamid = c.fid where c.fappid = ? and p.forgid = ?",
                new Object[] {appParam.getAppId(), appParam.getOrgId()}, rs -> rs.next() ? rs.getString(1) : null);
        Map<String, Object> params = new HashMap<>();
        if (StringUtils.isNotBlank(data)) {
            params.putAll(JSON.parseObject(data));
        }
        return params;
    }

    /** Does nothing when the app has no parameter form registered. */
    public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
        Object paramId = DB.query(DBRoute.base, "select fid from t_bas_sysparaconsole where fappid = ?",
                new Object[] {appParam.getAppId()}, rs -> rs.next() ? rs.getObject(1) : null);
        if (paramId == null) {
            return;
        }
        String data = SerializationUtils.toJsonString(params);
        Object[] values = {data, paramId, appParam.getOrgId()};
        if (DB.update(DBRoute.base, "update t_bas_sysparameter set fdata = ? where fparamid = ? and forgid = ?", values) == 0) {
            DB.update(DBRoute.base, "insert into t_bas_sysparameter (fdata, fparamid, forgid, fid) values (?, ?, ?, ?)",
                    new Object[] {data, paramId, appParam.getOrgId(), DB.genLongId("t_bas_sysparameter")});
        }
    }
}
