/*
 * Builds one text log entry: timestamp, level, an optional bracketed diagnostic code and the
 * message, then one indented label: value line per detail.
 */
package ch.so.agi.gretl.runtime.logging;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;

/** The labels of the details arrive localized. */
public final class TextFormatter {
    public TextFormatter(Locale locale) {
    }

    public String formatProblem(Instant timestamp, String diagnosticCode, LoggingConfig.Level level, String message, Map<String, ?> details) {
        // A null level prints as ERROR.
        StringBuilder text = new StringBuilder(timestamp + " " + (level == null ? LoggingConfig.Level.ERROR : level));
        if (diagnosticCode != null) text.append(" [").append(diagnosticCode).append(']');
        text.append(' ').append(message);
        // Each detail goes on its own line, using the platform line separator.
        details.forEach((label, value) -> text.append(System.lineSeparator()).append("  ").append(label).append(": ").append(value));
        return text.toString();
    }
}
