/*
 * Form plugin that clears the permission caches when its button is clicked and lets only super
 * users or administrators open the form. A click writes an operation log entry, runs the cache
 * manager's four clearing calls in turn, then shows a success notification. Opening runs the
 * shared permission-form check before the user role check.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ClearAllPermCachePlugin
  extends AbstractFormPlugin
  implements preOpenPermFormCheck
{
  private static Log log = LogFactory.getLog(ClearAllPermCachePlugin.class);
  private static final String PERM_CLEARALLCACHE = "perm_clearallcache";
  
  public void initialize()
  {
    super.initialize();
    // Only the control keyed "buttonap" is registered, so the click handler does not check which
    // control was clicked.
    addClickListeners(new String[] { "buttonap" });
  }
  
  public void click(EventObject evt)
  {
    super.click(evt);
    try
    {
      // The log entry is written before any cache is cleared, so it is recorded even if clearing
      // later fails.
      PermFormCommonUtil.addLog(ResManager.loadKDString("通过[ClearAllPermCachePlugin_3]清除权限缓存", "ClearAllPermCachePlugin_3", "bos-permission-formplugin", new Object[0]), ResManager.loadKDString("通过[ClearAllPermCachePlugin_3]清除权限缓存", "ClearAllPermCachePlugin_3", "bos-permission-formplugin", new Object[0]), "perm_clearallcache");
      
      CacheMrg.clearAllCache();
      CacheMrg.clearHasEnableOldAdmin();
      CacheMrg.clearAllLocalCache();
      CacheMrg.clearType4EditingPermUserId();
      
      getView().showSuccessNotification(ResManager.loadKDString("权限缓存已清理！", "ClearAllPermCachePlugin_1", "bos-permission-formplugin", new Object[0]), 2500);
    }
    catch (Exception e)
    {
      // Failures are only logged: the success notification is skipped and the user sees no error
      // message.
      log.error("ClearAllPermCachePlugin.click error", e);
    }
  }
  
  public void preOpenForm(PreOpenFormEventArgs e)
  {
    super.preOpenForm(e);
    preOpenPermForm(e);
    Long userId = Long.valueOf(RequestContext.get().getUserId());
    // Opening is cancelled unless the current user is a super user or an admin user; passing
    // either check is enough.
    if ((!PermissionServiceHelper.isSuperUser(userId)) && (!PermissionServiceHelper.isAdminUser(userId)))
    {
      e.setCancel(true);
      e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能", "ClearAllPermCachePlugin_2", "bos-permission-formplugin", new Object[0]));
      return;
    }
  }
}
