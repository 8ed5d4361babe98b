/*
 * Log format and minimum level; the declaration order of Level defines the threshold comparison.
 */
package ch.so.agi.gretl.runtime.logging;

public record LoggingConfig(Format format, Level level) {
    public enum Format { TEXT, JSON }

    public enum Level { TRACE, DEBUG, INFO, WARN, ERROR }
}
