/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.login.utils;

import kd.bos.dataentity.resource.ResManager;

public class ErrorCodeUtils {

    public static String getDBIntralError() {
        return ResManager.loadKDString("数据库内部错误：", "ErrorCodeUtils_0", "bos-login");
    }

    public static String getSlipSignerror() {
        return ResManager.loadKDString("签名数据读取失败：", "ErrorCodeUtils_1", "bos-login");
    }
}
