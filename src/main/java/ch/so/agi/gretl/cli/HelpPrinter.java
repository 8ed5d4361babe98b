/*
 * Prints localized help to a given stream: global usage, version details, a one-line-per-operation
 * listing of a registry, and a detailed page for a single operation. Translated strings all go
 * through Messages with the locale fixed at construction, while command syntax lines stay literal.
 * The stream and the locale are its only state, so GretlCli creates a new instance for each help
 * request.
 */
package ch.so.agi.gretl.cli;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.job.runtime.OperationHelpText;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Objects;

/** Localizable static help output. */
public final class HelpPrinter {
    private final PrintStream out;
    private final Locale locale;

    public HelpPrinter(PrintStream out) {
        // Defaults to German, which matches GretlCli's initial locale.
        this(out, Locale.GERMAN);
    }

    public HelpPrinter(PrintStream out, Locale locale) {
        // Unlike the locale, the stream is not null-checked.
        this.out = out;
        this.locale = Objects.requireNonNull(locale, "locale");
    }

    /**
     * Every localized line goes through here; for example, the global title key receives the
     * version string as its argument.
     */
    private String text(String key, Object... arguments) {
        return Messages.format(locale, key, arguments);
    }

    public void global() {
        out.println(text("help.global.title", "0.1.0-SNAPSHOT"));
        out.println();
        out.println(text("help.global.usage"));
        out.println("  gretl --help");
        out.println("  gretl --version");
        out.println("  gretl operations [Symbol] [--format text|adoc] [--output <dir>]");
        out.println("  gretl check job.groovy [Optionen]");
        out.println("  gretl plan job.groovy [Optionen]");
        out.println("  gretl run job.groovy [Optionen]");
        out.println("  gretl run job.groovy --help");
        out.println(text("help.global.project"));
        out.println("  gretl package job-package.json --output job.jar");
        out.println();
        out.println(text("help.global.runtimeOptions"));
        out.println("  --target <task>        " + text("help.global.target"));
        out.println("  --config < file>        " + text("help.global.config"));
        out.println("  --params-file < file>   " + text("help.global.paramsFile"));
        out.println("  --param <name=value>   " + text("help.global.param"));
        out.println("  --work-dir <dir>       " + text("help.global.workDir"));
        out.println("  --report < file>        " + text("help.global.report"));
        out.println("  --timeout <duration>   " + text("help.global.timeout"));
        out.println("  --log-format text|json");
        out.println("  --log-level TRACE|DEBUG|INFO|WARN|ERROR");
        out.println("  --keep-work             " + text("help.global.keepWork"));
        out.println();
        out.println(text("help.global.planOptions"));
        out.println("  --graph mermaid|plantuml  " + text("help.plan.graph"));
        out.println("  --output < file>           " + text("help.plan.output"));
        out.println();
        out.println(text("help.global.note"));
        out.println(text("help.global.safe"));
    }

    public void version() {
        out.println("gretl-runtime 0.1.0-SNAPSHOT");
        out.println(text("help.version.package") + ": gretl-runtime-script");
        out.println(text("help.version.java") + ": 25 (" + text("help.version.bytecode") + " 25)");
        out.println(text("help.version.groovy") + ": 6.0.0");
    }

    /**
     * Each row pads the symbol to 16 and the id to 28 characters, then adds the description and
     * the origin in parentheses; printf widths are minimums, so longer values shift the later
     * columns instead of being cut.
     */
    public void operations(OperationRegistry registry) {
        out.println(text("help.available"));
        for (OperationRegistry.RegisteredOperation entry : registry.registered()) {
            OperationType<?, ?> operation = entry.operation();
            out.printf("  %-16s %-28s %s (%s)%n", operation.symbol(), operation.id(),
                    OperationHelpText.description(operation, locale), entry.origin());
        }
    }

    /**
     * Prints in a fixed order: header, description, origin, input fields, output fields, then the
     * operation's example.
     */
    public void operation(OperationRegistry.RegisteredOperation entry) {
        OperationType<?, ?> operation = entry.operation();
        out.println(text("help.buildingBlock") + ": " + operation.symbol() + " (" + operation.id() + ")");
        out.println(OperationHelpText.description(operation, locale));
        out.println(text("help.origin") + ": " + entry.origin());
        out.println();
        out.println(text("help.inputFields") + ":");
        for (InputField<?, ?> field : operation.inputs()) {
            // Required or optional is always shown; the default, formatted by
            // OperationHelpText.displayDefault, is appended after a comma only when the field has
            // one.
            out.printf("  %-20s %-10s %s%s%n", field.name(), field.valueType(),
                    field.required() ? text("help.required") : text("help.optional"),
                    field.defaultValue().isPresent()
                            ? ", " + text("help.default") + "=" + OperationHelpText.displayDefault(field.defaultValue().orElseThrow()) : "");
            out.println("      " + OperationHelpText.fieldDescription(operation, field.name(), locale));
            // The allowed-values line appears only when the field restricts its values.
            if (!field.allowedValues().isEmpty()) out.println("      " + text("help.allowed") + ": " + String.join(", ", field.allowedValues()));
            out.println("      " + text("help.example") + ": " + field.example());
        }
        out.println();
        out.println(text("help.outputFields") + ":");
        for (OutputField<?, ?> field : operation.outputs()) {
            // Each output field shows whether it may be null.
            out.printf("  %-20s %-10s %s%n", field.name(), field.valueType(),
                    field.nullable() ? text("help.nullable") : text("help.notNull"));
            out.println("      " + OperationHelpText.outputDescription(operation, field.name(), locale));
        }
        out.println();
        out.println(text("help.example") + ":");
        out.println(operation.example());
    }
}
