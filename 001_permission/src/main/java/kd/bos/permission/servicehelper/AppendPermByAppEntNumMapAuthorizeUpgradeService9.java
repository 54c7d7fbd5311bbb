/*
 * Upgrade step that appends permissions from a fixed table of app, entity and ID rows through
 * AppendPermByAppEntNumMapAuthorizeUtil.upgrade. afterExecuteSqlWithResult creates a warning-level
 * UpgradeResult, copies the util's ok flag into it, and converts any thrown exception into a
 * logged KDBizException.
 */
package kd.bos.permission.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 根据应用表单映射关系追加授权-升级程序
 */
public class AppendPermByAppEntNumMapAuthorizeUpgradeService9 extends PermUpgradeService implements IUpgradeService {

	private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService9.class);

	/**
	 * Rows are app ID, entity number and an ID that the trailing comment links to the system
	 * administrator grant; the whole list goes to the util at once.
	 */
	private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(
			new Object[]{"18XSXYEL8//U","bos_smc_onlineuser_new","ZCD0/KV4F1A"},//sm 在线用户查询 > 系统管理员
			new Object[]{"18XSXYEL8//U","sec_ipcontrol","0XWTKVOQW+ML"},//smc ip访问控制 > 系统管理员
			new Object[]{"18XSXYEL8//U","bd_ksql_query_function","0XWTKVOQW+ML"},//bos sql函数注册 > 系统管理员
			new Object[]{"18XSXYEL8//U","bos_datalock","ZCD0/KV4F1A"},//数据锁定服务 > 系统管理员
			new Object[]{}
			);

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		String SYSTEM_TYPE = "bos-mservice-permission";
		UpgradeResult result = new UpgradeResult();
		// Set up front so that success and failure results alike report at warning level.
		result.setEl("warning");
		try {
			result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
					"AppendPermByAppEntNumMapAuthorizeUpgradeService8_0",
					SYSTEM_TYPE, new Object[0]));

			StringBuilder pProcessInfo = new StringBuilder();
			// pProcessInfo collects the util's diagnostics, and they are copied into the error
			// info only on a not-ok outcome.
			PermResult upgradeResult = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);
			if (upgradeResult.isOk()) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}

			result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
					"AppendPermByAppEntNumMapAuthorizeUpgradeService8_1",
					SYSTEM_TYPE, new Object[0]));
			return result;
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
					"AppendPermByAppEntNumMapAuthorizeUpgradeService8_2",
					SYSTEM_TYPE, new Object[0]);
			logger.error(errorInfo, e);
			throw new KDBizException(errorInfo + printMyStatckTrace(e));
		}
	}

}
