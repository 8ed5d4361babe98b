/*
 * Every AsciiDoc entry point throws an IOException whose message is the localized
 * cli.error.unavailable text, and produces no output. This holds for one operation's table, one
 * task file and a whole registry written into a folder, so callers must handle that exception.
 */
package ch.so.agi.gretl.cli;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

/** Placeholder: AsciiDoc output is not part of this build. */
public final class AsciiDocTaskRenderer {
    public String renderTaskTable(OperationType<?, ?> operation, Locale locale) throws IOException {
        throw new IOException(Messages.get(locale, "cli.error.unavailable"));
    }

    public void writeTask(OperationType<?, ?> operation, Path file, Locale locale) throws IOException {
        throw new IOException(Messages.get(locale, "cli.error.unavailable"));
    }

    public void render(OperationRegistry registry, Path directory, Locale locale) throws IOException {
        throw new IOException(Messages.get(locale, "cli.error.unavailable"));
    }
}
