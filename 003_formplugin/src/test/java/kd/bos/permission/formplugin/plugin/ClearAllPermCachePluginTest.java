/*
 * Drives ClearAllPermCachePlugin the way a form view would: preOpenForm, then initialize, then a
 * click on buttonap. The login helper saves a bos_user with the given enable and isadmin flags and
 * creates a request context for it, so each scenario sets its own current user and account. The
 * first test seeds cache entries for two accounts. It expects only the current account's entries
 * to be cleared, one log row and one notification. The second test checks both refusal messages.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ClearAllPermCachePluginTest
{
  /**
   * Type prefixes in the distributed permission cache; the account id is appended to form the
   * cache type, for example perm_acct_a.
   */
  private static final String[] PERM_TYPES = { "perm_", "hasEnableOldAdmin_", "editingPermUserId_" };

  @Test
  void adminClearsTheCachesOfItsAccount()
  {
    long userId = login(true, true, "acct_a");
    DistributeSessionlessCache permCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("permission");
    for (String type : PERM_TYPES)
    {
      permCache.put(type + "acct_a", "k", "v");
      // The acct_b entries serve as the control: they must survive the clear.
      permCache.put(type + "acct_b", "k", "v");
    }
    localCache("encryptionScheme_result_acct_a").put("k", "v");
    localCache("work_key_result_acct_b").put("k", "v");

    ClearAllPermCachePlugin plugin = new ClearAllPermCachePlugin();
    FormView view = new FormView();
    plugin.setView(view);
    PreOpenFormEventArgs e = new PreOpenFormEventArgs();
    plugin.preOpenForm(e);
    assertFalse(e.isCancel());
    plugin.initialize();
    plugin.fireClick("buttonap");

    for (String type : PERM_TYPES)
    {
      assertNull(permCache.get(type + "acct_a", "k"));
      assertEquals("v", permCache.get(type + "acct_b", "k"));
    }
    assertFalse(localCache("encryptionScheme_result_acct_a").contains("k"));
    assertTrue(localCache("work_key_result_acct_b").contains("k"));
    // Exactly one bos_log row for this user shows that the click writes a single operation log.
    assertEquals(1, QueryServiceHelper.query("bos_log", "bizobj", new QFilter("user", "=", userId).toArray()).size());
    // The notification is expected with exactly this text and the value 2500.
    assertEquals(List.of(new FormView.Notification("权限缓存已清理！", 2500)), view.getNotifications());
  }

  @Test
  void plainOrDisabledUserCannotOpen()
  {
    // This user is enabled but not an admin, so it passes the user check and is refused by the
    // admin check.
    login(true, false, "acct_a");
    PreOpenFormEventArgs e = new PreOpenFormEventArgs();
    new ClearAllPermCachePlugin().preOpenForm(e);
    assertTrue(e.isCancel());
    assertEquals("当前用户不是全功能用户，也不是管理员，不能使用此功能", e.getCancelMessage());

    // This user is a disabled admin, and it is refused with the missing-or-disabled message even
    // though it is an admin.
    login(false, true, "acct_a");
    e = new PreOpenFormEventArgs();
    new ClearAllPermCachePlugin().preOpenForm(e);
    assertTrue(e.isCancel());
    assertEquals("当前用户不存在或未启用，不能使用此功能", e.getCancelMessage());
  }

  private static long login(boolean enable, boolean admin, String accountId)
  {
    DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
    user.set("enable", enable);
    user.set("isadmin", admin);
    SaveServiceHelper.save(new DynamicObject[] { user });
    long userId = (Long) user.getPkValue();
    // The second login within one test relies on this new context taking the place of the first.
    RequestContext ctx = RequestContext.create();
    ctx.setUserId(String.valueOf(userId));
    ctx.setAccountId(accountId);
    return userId;
  }

  private static LocalMemoryCache localCache(String type)
  {
    // Local caches live in the perm_encryptionscheme region, and the type name carries the account
    // id, so entries for acct_a and acct_b are kept apart.
    return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("perm_encryptionscheme", type, new CacheConfigInfo());
  }
}
