// Host platform stand-in: the named text variables passed along with an operation.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The variable's value; an unset variable is an error. */
    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) {
            throw new IllegalArgumentException("operate option variable not set: " + name);
        }
        return variables.get(name);
    }

    /** Puts the variable's value into the reference and tells whether it is set. */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.setValue(variables.get(name));
        return true;
    }

    /** All variables, for the host to copy into a new option. */
    public Map<String, String> getVariables() {
        return variables;
    }
}
