/*
 * A success flag plus a mutable message list that callers append to.
 */
package kd.bos.permission.nocode.api;

import java.util.List;

/**
 * 无代码权限操作结果：成功标识和提示信息
 */
public interface IPermResult {
    
    boolean isSuccess();
    
    void setSuccess(boolean success);
    
    List<String> getMessages();
}
