/*
 * Unchecked error in a job script, with a diagnostic code such as DSL_SYNTAX or DSL_UNKNOWN_FIELD.
 * It also holds the field and task when known, and a Source of file and line when one was found;
 * absent parts are null.
 */
package ch.so.agi.gretl.runtime.groovy;

public class GroovyDslException extends RuntimeException {
    private final String code;
    private final String fieldName;
    private final String taskId;
    private final Source source;

    public record Source(String file, int line) {
    }

    public GroovyDslException(String code, String message, String fieldName, String taskId, Source source) {
        super(message);
        this.code = code;
        this.fieldName = fieldName;
        this.taskId = taskId;
        this.source = source;
    }

    public String code() {
        return code;
    }

    public String fieldName() {
        return fieldName;
    }

    public String taskId() {
        return taskId;
    }

    public Source source() {
        return source;
    }
}
