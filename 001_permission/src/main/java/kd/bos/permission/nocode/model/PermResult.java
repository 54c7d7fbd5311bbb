/*
 * Default IPermResult: starts successful with an empty message list. A failure flips the flag and
 * appends text, and nothing here clears messages, so one instance gathers every error of an
 * operation.
 */
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.nocode.api.IPermResult;

/**
 * 无代码权限操作结果
 */
public class PermResult implements IPermResult {
    
    private boolean success = true;
    
    private final List<String> messages = new ArrayList<>(1);
    
    @Override
    public boolean isSuccess() {
        return success;
    }
    
    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    @Override
    public List<String> getMessages() {
        return messages;
    }
}
