/*
 * Checks the permission upgrade steps by calling afterExecuteSqlWithResult on them directly.
 * SystemAuthParamUpgradeServiceImpl rewrites the JSON stored in t_bas_sysparameter, and the two
 * AppendPermByAppEntNumMapAuthorizeUpgradeService steps add perm_sysadminperm grants. clean
 * empties the parameter and grant tables and makes sure an org with parent 0 exists, because
 * givenParams stores its row under getRootOrgId. resetVersion clears initial.version after each
 * test. Tests seed data with givenParams and read results back through storedParams or grants.
 */
package kd.bos.permission.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class PermUpgradeServiceTest {

	@BeforeEach
	void clean() {
		DB.execute(DBRoute.base, "delete from t_bas_sysparameter");
		DB.execute(DBRoute.base, "delete from t_bas_sysparaconsole");
		DB.execute(DBRoute.base, "delete from t_perm_sysadminperm");
		// Creates an org with parent 0 only when none exists, so repeated clean calls add no extra
		// orgs.
		if (QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "=", 0L).toArray()).isEmpty()) {
			SaveServiceHelper.save(new DynamicObject[] {BusinessDataServiceHelper.newDynamicObject("bos_org")});
		}
	}

	@AfterEach
	void resetVersion() {
		System.clearProperty("initial.version");
	}

	@Test
	void systemAuthParamStepTrimsAndDefaultsSysauthority() {
		// The step drops the unknown "gone" key, keeps adminassignonly and adds the missing
		// sysauthority as true.
		givenParams("{\"adminassignonly\":true,\"gone\":\"x\"}");
		UpgradeResult result = run(new SystemAuthParamUpgradeServiceImpl());
		assertTrue(result.isSuccess());
		assertEquals(Map.of("adminassignonly", true, "sysauthority", true), storedParams());
	}

	@Test
	void systemAuthParamStepKeepsValueSkipsVersion6AndNeedsARow() {
		givenParams("{\"sysauthority\":false}");
		assertTrue(run(new SystemAuthParamUpgradeServiceImpl()).isSuccess());
		assertEquals(Map.of("sysauthority", false), storedParams());

		// clean is called inside the test to reset the tables between scenarios.
		clean();
		givenParams("{\"gone\":\"x\"}");
		// With initial.version 6 the step succeeds but leaves the stored JSON unchanged, "gone"
		// included.
		System.setProperty("initial.version", "6");
		assertTrue(run(new SystemAuthParamUpgradeServiceImpl()).isSuccess());
		assertEquals(Map.of("gone", "x"), storedParams());

		System.clearProperty("initial.version");
		clean();
		// With no parameter rows at all, the step reports failure with this message.
		UpgradeResult result = run(new SystemAuthParamUpgradeServiceImpl());
		assertFalse(result.isSuccess());
		assertEquals("can not find bos_base_parameter!", result.getErrorInfo());
	}

	@Test
	void appendStepsGrantOncePerRowAndSkipEmptyRows() {
		// On empty tables step 9 adds 4 grants and step 10 adds one more, the layout grant checked
		// below. Running step 10 again keeps the count at 5 because existing grants are skipped.
		assertTrue(run(new AppendPermByAppEntNumMapAuthorizeUpgradeService9()).isSuccess());
		assertEquals(4, grants());
		assertTrue(run(new AppendPermByAppEntNumMapAuthorizeUpgradeService10()).isSuccess());
		assertEquals(5, grants());
		QFilter layout = new QFilter("entitytype", "=", "bos_portal_setlayout").and("bizapp", "=", "18XSXYEL8//U")
				.and("permitem", "=", "3CB4=UTSOT52");
		assertEquals(1, QueryServiceHelper.query("perm_sysadminperm", "id", layout.toArray()).size());

		assertTrue(run(new AppendPermByAppEntNumMapAuthorizeUpgradeService10()).isSuccess());
		assertEquals(5, grants());
	}

	private static UpgradeResult run(IUpgradeService step) {
		return step.afterExecuteSqlWithResult("1.0", "1", "sys", "perm_upgrade.sql");
	}

	private static void givenParams(String json) {
		// Console row fid 1 is the row that the parameter row's fparamid 1 points to.
		DB.execute(DBRoute.base, "insert into t_bas_sysparaconsole (fid, fformid, fappid) values (1, 'bos_base_parameter', '83bfebc8000037ac')");
		DB.execute(DBRoute.base, "insert into t_bas_sysparameter (fid, fparamid, forgid, fdata) values (2, 1, ?, ?)",
				new Object[] {OrgUnitServiceHelper.getRootOrgId(), json});
	}

	private static Map<String, Object> storedParams() {
		// Reads only the first row, and returns null when the table is empty.
		return DB.query(DBRoute.base, "select fdata from t_bas_sysparameter", rs -> rs.next() ? JSON.parseObject(rs.getString(1)) : null);
	}

	private static int grants() {
		// Counts every row in the table, so the totals only hold after clean.
		return QueryServiceHelper.query("perm_sysadminperm", "id", new QFilter[0]).size();
	}
}
