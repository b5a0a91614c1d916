/*
 * Stand-in for the platform: the variables of one run of an operation.
 */
package kd.bos.entity.plugin;

import java.util.HashMap;
import java.util.Map;

public class OperationOptions {

    private final Map<String, String> variables = new HashMap<>();

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
