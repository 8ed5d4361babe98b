/*
 * Unchecked error in a job definition or in loading operations, with a code such as UNKNOWN_TASK,
 * TASK_CYCLE or OPERATION_LOAD_FAILED.
 */
package ch.so.agi.gretl.runtime.runner;

public class DefinitionException extends RuntimeException {
    private final String code;

    public DefinitionException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
