/*
 * Cancels opening a permission form, with a localized message, when the current user is missing
 * from bos_user or is not enabled. As a default method, it comes with any class that implements
 * the interface.
 */
package kd.bos.permission.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 权限表单打开前的公共校验
 */
public interface preOpenPermFormCheck
{
  default void preOpenPermForm(PreOpenFormEventArgs e)
  {
    QFilter filter = new QFilter("id", "=", RequestContext.get().getCurrUserId()).and("enable", "=", Boolean.TRUE);
    // An empty result covers both a missing user and a disabled one, so both get one message.
    if (QueryServiceHelper.query("bos_user", "id", filter.toArray()).isEmpty())
    {
      e.setCancel(true);
      e.setCancelMessage(ResManager.loadKDString("当前用户不存在或未启用，不能使用此功能", "preOpenPermFormCheck_0", "bos-permission-formplugin", new Object[0]));
    }
  }
}
