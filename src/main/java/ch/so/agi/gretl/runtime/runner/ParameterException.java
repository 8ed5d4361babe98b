/*
 * Unchecked error about job parameters. It is either PARAMETER_MISSING with the looked-up name, or
 * PARAMETER_INVALID with the raw --param text that lacks '='.
 */
package ch.so.agi.gretl.runtime.runner;

public class ParameterException extends RuntimeException {
    private final String code;
    private final String parameterName;

    public ParameterException(String code, String parameterName, String message) {
        super(message);
        this.code = code;
        this.parameterName = parameterName;
    }

    public String code() {
        return code;
    }

    public String parameterName() {
        return parameterName;
    }
}
