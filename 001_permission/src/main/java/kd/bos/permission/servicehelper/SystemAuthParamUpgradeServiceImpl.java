/*
 * Upgrade step that runs only on databases not set up at initial version 6. It trims the stored
 * base-service application parameters to the fields the bos_base_parameter entity defines, and
 * sets the sysauthority flag to true when it is absent. afterExecuteSqlWithResult wraps upgrade
 * and passes a StringBuilder that gathers diagnostics; they appear in the log line and, on
 * failure, in the error info. upgrade works in three ordered stages: confirm both parameter entity
 * types exist, reload and resave the parameters filtered by the base entity's properties, then
 * patch the raw JSON row in t_bas_sysparameter.
 */
package kd.bos.permission.servicehelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.util.StringUtils;

public class SystemAuthParamUpgradeServiceImpl extends PermUpgradeService implements IUpgradeService {

	private static Log logger = LogFactory.getLog(SystemAuthParamUpgradeServiceImpl.class);
	
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		try {
			result.setLog(ResManager.loadKDString("【可对“系统服务云”和“基础服务云”授权的系统参数默认值调整】升级开始", "SystemAuthParamUpgradeServiceImpl_0", "bos-mservice-permission", new Object[0]));


			StringBuilder pProcessInfo = new StringBuilder();
			boolean upgradeResult = upgrade(pProcessInfo);
			if (upgradeResult) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}

			// The %1$s placeholder receives the gathered diagnostics, so messages from skipped
			// stages show in the log even when success is true.
			result.setLog(ResManager.loadKDString("【可对“系统服务云”和“基础服务云”授权的系统参数默认值调整】升级执行完毕。%1$s",
					"SystemAuthParamUpgradeServiceImpl_1", "bos-mservice-permission", pProcessInfo.toString()));
			return result;
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("【可对“系统服务云”和“基础服务云”授权的系统参数默认值调整】升级执行异常",
					"SystemAuthParamUpgradeServiceImpl_2",
					"bos-mservice-permission", new Object[0]);
			logger.error(errorInfo, e);
			// Rethrows with the original cause and an ErrorCode, so the framework sees the failure
			// and not the partly filled result.
			throw new KDBizException(e, ErrorCode.of("PermUgradeError", "bos-mservice-permission", "afterExecuteSqlWithResult", errorInfo + printMyStatckTrace(e)), new Object[0]);
		}
	}

	/**
	 * Returns false only when the parameter row cannot be found or the update does not change
	 * exactly one row; missing entity types or a failed save end the step early with true.
	 */
	private boolean upgrade(StringBuilder pProcessInfo) {
		//仅在非初始版本6时调整
		boolean initVersion6 = InitailVersionServiceHelper.isInitailVersion(6);
		if(!initVersion6){
			boolean existSvcParamEntType = true;
			MainEntityType baseParamType = null;
			try {
				MainEntityType svcParamEntType = EntityMetadataCache.getDataEntityType("bos_svc_sysparameter");
				baseParamType = EntityMetadataCache.getDataEntityType("bos_base_parameter");
				// If either entity type is absent, or the lookup throws, the whole step is
				// skipped.
				if(svcParamEntType == null) {
					existSvcParamEntType = false;
				}
				if(baseParamType == null) {
					existSvcParamEntType = false;
				}
			}catch(Exception e) {
				existSvcParamEntType = false;
				pProcessInfo.append(printMyStatckTrace(e));
				logger.error(e);
			}

			if(!existSvcParamEntType) {
				return true;
			}

			// Addresses the root organisation's parameters for one fixed cloud and app, with view
			// type 15.
			AppParam appParm = new AppParam();
			appParm.setCloudId("0QLCSO6KKZC9");
			appParm.setAppId("83bfebc8000037ac");
			appParm.setOrgId(OrgUnitServiceHelper.getRootOrgId());
			appParm.setViewType("15");
			boolean  saveAppParamFlag = true;
			try {
				Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParm);
				Iterator<String> iterator = paramMap.keySet().iterator();
				// Removal goes through the iterator because removing from the key set inside a
				// for-each loop would throw ConcurrentModificationException. For example, keys {a,
				// b} where only a is a property of bos_base_parameter leave just a to be saved.
				while(iterator.hasNext()) {
					String paramKey = iterator.next();
					IDataEntityProperty prop = baseParamType.findProperty(paramKey);
					if(prop == null) {
						iterator.remove();
					}
				}
				SystemParamServiceHelper.saveAppParameter(appParm, paramMap);
			}catch(Exception e) {
				saveAppParamFlag = false;
				pProcessInfo.append(printMyStatckTrace(e));
				logger.error(e);
			}
			if(!saveAppParamFlag) {
				return true;
			}

			//sysauthority参数项不存在时，默认设为true
			String querySql = "select fid, fdata from t_bas_sysparameter  where fparamid in"
					+ "(select fid from t_bas_sysparaconsole tbs where fformid = 'bos_base_parameter' and fappid = '83bfebc8000037ac') and forgid = " + OrgUnitServiceHelper.getRootOrgId();
			String[] qryResult = DB.query(DBRoute.base, querySql, new ResultSetHandler<String[]>(){
				@Override
				public String[] handle(ResultSet rs) throws SQLException {
					// Only the first row is read; with no rows both slots stay null, which the
					// check below treats as not found.
					String[] arr = new String[2];
					if(rs.next()) {
						String pkId = rs.getString("fid");
						String dataJson = rs.getString("fdata");
						arr[0] = pkId;
						arr[1] = dataJson;
					}
					return arr;
				}
			});
			if(qryResult == null || qryResult.length != 2 || StringUtils.isEmpty(qryResult[0]) || StringUtils.isEmpty(qryResult[1])) {
				pProcessInfo.append("can not find bos_base_parameter!");
				return false;
			}

			// Worked example: fdata {"x":1} has no sysauthority, gains sysauthority=true and is
			// written back by fid; an existing value, even false, is left as it is.
			Map<String, Object> dataMap = SerializationUtils.fromJsonString(qryResult[1], Map.class);
			Object sysAuthObj = dataMap.get("sysauthority");
			if(sysAuthObj == null) {
				dataMap.put("sysauthority", true);
				String dataJsonStr = SerializationUtils.toJsonString(dataMap);
				String updateSql = "update t_bas_sysparameter set fdata = ? where fid = ? ";
				int updateResult = DB.update(DBRoute.base, updateSql, new Object[] {dataJsonStr, qryResult[0]});
				// Success needs exactly one updated row; zero or more than one is reported as a
				// failure.
				if(updateResult == 1){
					return true;
				} else {
					pProcessInfo.append("update fail!");
					return false;
				}
			} else{
				return true;
			}
		}

		return true;
	}

}
