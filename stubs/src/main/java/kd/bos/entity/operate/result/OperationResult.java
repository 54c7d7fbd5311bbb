/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * What an operation did: the pks it succeeded on and an entry for each failure.
 */
public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addError(Object pkValue, String errorMessage) {
        errors.add(new IOperateInfo() {
            public Object getPkValue() {
                return pkValue;
            }

            public String getMessage() {
                return errorMessage;
            }
        });
        message = errorMessage;
    }
}
