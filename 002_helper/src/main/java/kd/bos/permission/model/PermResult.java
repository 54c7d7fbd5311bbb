/*
 * Holds a single permission-handling outcome flag, which starts as success.
 */
package kd.bos.permission.model;

/**
 * 权限处理结果
 */
public class PermResult {
    private boolean ok = true;

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }
}
