/*
 * Writes an operation log entry for a form, attributed to the user of the current request context.
 */
package kd.bos.permission.formplugin.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 权限表单公共方法
 */
public class PermFormCommonUtil
{
  public static void addLog(String opName, String opDescription, String formId)
  {
    LogServiceHelper.addLog(RequestContext.get().getCurrUserId(), formId, opName, opDescription);
  }
}
