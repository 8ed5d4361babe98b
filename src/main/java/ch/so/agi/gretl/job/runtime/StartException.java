/*
 * Unchecked exception for failures before a job starts, such as bad command-line usage. code is
 * the numeric status, which is 2 for every error CliOptions raises. The shorter constructors leave
 * the diagnostic code, field, task and source null, so readers must expect null there.
 */
package ch.so.agi.gretl.job.runtime;

public class StartException extends RuntimeException {
    private final int code;
    private final String diagnosticCode;
    private final String field;
    private final String task;
    private final String source;

    public StartException(int code, String message) {
        this(code, message, null);
    }

    public StartException(int code, String message, Throwable cause) {
        this(code, message, cause, null, null, null, null);
    }

    public StartException(int code, String message, Throwable cause, String diagnosticCode, String field, String task, String source) {
        super(message, cause);
        this.code = code;
        this.diagnosticCode = diagnosticCode;
        this.field = field;
        this.task = task;
        this.source = source;
    }

    public int code() {
        return code;
    }

    public String diagnosticCode() {
        return diagnosticCode;
    }

    public String field() {
        return field;
    }

    public String task() {
        return task;
    }

    public String source() {
        return source;
    }
}
