/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** Throws when the variable was never set. */
    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) {
            throw new KDBizException("variable not found: " + name);
        }
        return variables.get(name);
    }
}
