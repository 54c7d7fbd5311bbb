/*
 * Seeds the meta database once with two apps and four runtime menus, then checks how MenuHelper
 * groups menus by app. Menu rows name their app by number (hr, fi), while results are keyed by the
 * app id from t_meta_bizapp, so the grouping goes through the number. Because the seed is static
 * and runs before all tests, every test reads the same rows.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMenuInfo;

class MenuHelperTest {

    @BeforeAll
    static void insertMenus() {
        // APP1 has number hr and APP2 has number fi; the menus below refer to these numbers, not
        // to the ids.
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber) values (?, ?), (?, ?)", new Object[] {"APP1", "hr", "APP2", "fi"});
        String sql = "insert into t_meta_menuruntime (fid, fseq, fappid, fformid, fparentid, fpermission) values (?, ?, ?, ?, ?, ?)";
        DB.execute(DBRoute.meta, sql, new Object[] {"M1", 1, "hr", "hr_staff", "", "47150e89000000ac"});
        DB.execute(DBRoute.meta, sql, new Object[] {"M2", 2, "hr", "hr_post", "M1", ""});
        DB.execute(DBRoute.meta, sql, new Object[] {"M3", 1, "fi", "fi_voucher", "", ""});
        // M4 names an app number with no app row, so no app id can be found for it.
        DB.execute(DBRoute.meta, sql, new Object[] {"M4", 1, "gone", "gone_form", "", ""});
    }

    @Test
    void menusAreGroupedUnderTheirApp() {
        // A null filter means all apps; the expected keys are exactly APP1 and APP2, so M4 is left
        // out.
        Map<String, List<AppMenuInfo>> all = MenuHelper.getAppIdMenuRuntimeListMap(null);
        assertEquals(Set.of("APP1", "APP2"), all.keySet());
        // APP1 holds both M1 and its child M2 in one flat list; the parent link does not nest M2.
        assertEquals(2, all.get("APP1").size());
        AppMenuInfo voucher = all.get("APP2").get(0);
        assertEquals("M3", voucher.getId());
        assertEquals("fi_voucher", voucher.getFormId());
        assertEquals("fi", voucher.getAppId());
        AppMenuInfo staff = all.get("APP1").stream().filter(m -> "M1".equals(m.getId())).findFirst().get();
        assertEquals(1, staff.getSeq());
        assertEquals("47150e89000000ac", staff.getPermission());
        // An empty filter set is expected to act like null and return every app, not none.
        assertEquals(all.keySet(), MenuHelper.getAppIdMenuRuntimeListMap(Collections.emptySet()).keySet());
    }

    @Test
    void filterOnOneAppLeavesTheOthersOut() {
        Map<String, List<AppMenuInfo>> menus = MenuHelper.getAppIdMenuRuntimeListMap(Set.of("APP2"));
        assertEquals(Set.of("APP2"), menus.keySet());
        // An unknown app id yields no entry at all rather than an empty list.
        assertNull(MenuHelper.getAppIdMenuRuntimeListMap(Set.of("APP9")).get("APP9"));
        assertFalse(MenuHelper.getAppIdMenuRuntimeListMap(Set.of("APP1", "APP2")).isEmpty());
    }
}
