/*
 * Looks up localized help texts under keys built from the operation symbol, e.g.
 * operation.fileCopy.input.from for FileCopy's from field. It also renders default values the way
 * a job script writes them.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationType;

import java.util.Locale;

public final class OperationHelpText {
    private OperationHelpText() {
    }

    public static String description(OperationType<?, ?> operation, Locale locale) {
        return Messages.get(locale, "operation." + operation.symbol() + ".description");
    }

    public static String fieldDescription(OperationType<?, ?> operation, String name, Locale locale) {
        return Messages.get(locale, "operation." + operation.symbol() + ".input." + name);
    }

    public static String outputDescription(OperationType<?, ?> operation, String name, Locale locale) {
        return Messages.get(locale, "operation." + operation.symbol() + ".output." + name);
    }

    /** A value as the DSL writes it: a String in single quotes. */
    public static String displayDefault(Object value) {
        // For example, the string out gives 'out', Boolean false gives false, and null gives the
        // text null.
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
