/*
 * Turns command-line arguments into a process exit code by choosing a locale, parsing options with
 * CliOptions, and dispatching to help, version, operation listing, packaging or the job runtime.
 * The locale is resolved twice: first from a raw scan of the arguments, so that parse errors are
 * already localized, and again once the parsed options are known. Each failure raised during
 * dispatch is turned into a StartException and reported on the error stream, either as one JSON
 * event or as a localized text problem, depending on the requested log format. The mutable locale
 * field is read by every helper, so run must set it before any of them print.
 */
package ch.so.agi.gretl.cli;

import ch.so.agi.gretl.i18n.LocaleSelection;
import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.job.runtime.JobRuntime;
import ch.so.agi.gretl.job.runtime.StartException;
import ch.so.agi.gretl.packager.JobPackageBuilder;
import ch.so.agi.gretl.packager.JobPackager;
import ch.so.agi.gretl.packager.PackageException;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.logging.Json;
import ch.so.agi.gretl.runtime.logging.LoggingConfig;
import ch.so.agi.gretl.runtime.logging.TextFormatter;
import ch.so.agi.gretl.runtime.runner.DefinitionException;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;
import ch.so.agi.gretl.runtime.runner.ParameterException;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Testable command line adapter around the runtime API. */
public final class GretlCli {
    private final PrintStream out;
    private final PrintStream err;
    private final Map<String, String> environment;
    private final Path startCwd;
    private final ClassLoader classLoader;
    private final Clock clock;
    /**
     * Random per instance; JSON errors use it as command_id and as the prefix of event_id, so both
     * fields come from the same value.
     */
    private final String commandId = UUID.randomUUID().toString();
    /**
     * German only until run resolves it; execute and the helpers read whatever run last assigned.
     */
    private Locale locale = Locale.GERMAN;

    public GretlCli(PrintStream out, PrintStream err, Map<String, String> environment, Path startCwd, ClassLoader classLoader) {
        // Uses the system UTC clock for error timestamps.
        this(out, err, environment, startCwd, classLoader, Clock.systemUTC());
    }

    /**
     * Package-private so a caller can inject a fixed clock and get predictable timestamps.
     */
    GretlCli(PrintStream out, PrintStream err, Map<String, String> environment, Path startCwd, ClassLoader classLoader, Clock clock) {
        this.out = Objects.requireNonNull(out, "out");
        this.err = Objects.requireNonNull(err, "err");
        // Map.copyOf takes a snapshot, so later changes to the caller's map are not seen; it
        // rejects null keys or values.
        this.environment = Map.copyOf(environment);
        // A null startCwd fails here with a NullPointerException rather than through
        // requireNonNull.
        this.startCwd = startCwd.toAbsolutePath().normalize();
        this.classLoader = Objects.requireNonNull(classLoader, "classLoader");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public int run(String[] args) {
        // Runs before parsing so that a StartException from CliOptions.parse is printed in the
        // chosen language; the JVM default locale is the last fallback.
        locale = LocaleSelection.resolve(requestedLanguage(args), environment.get("GRETL_LANGUAGE"), null, Locale.getDefault());
        CliOptions options;
        try {
            options = CliOptions.parse(args, startCwd, locale);
        } catch (StartException e) {
            // Options are unavailable here, so JSON output is decided by the raw argument scan.
            error(e, jsonRequested(args));
            return e.code();
        }
        // If the parsed options carry no language, the raw "--lang" value is used; the second
        // resolve falls back to the locale from the first pass instead of the JVM default.
        String explicitLanguage = options.language() == null ? requestedLanguage(args) : options.language();
        locale = LocaleSelection.resolve(explicitLanguage, environment.get("GRETL_LANGUAGE"), null, locale);
        return execute(options);
    }

    /**
     * Exit codes are 0 on success, the StartException's own code, 2 for parameter, definition and
     * Groovy DSL problems, and 40 for anything else.
     */
    private int execute(CliOptions options) {
        try {
            return switch (options.command()) {
                case HELP, COMMAND_HELP -> {
                    if (options.command() == CliOptions.Command.COMMAND_HELP) commandHelp();
                    else new HelpPrinter(out, locale).global();
                    yield 0;
                }
                case VERSION -> { new HelpPrinter(out, locale).version(); yield 0; }
                case OPERATIONS -> operations(options);
                case PACKAGE -> packageCommand(options);
                // All three commands go through a fresh JobRuntime, and its return value becomes
                // the exit code unchanged.
                case RUN, CHECK, PLAN -> new JobRuntime(out, err, environment, startCwd, classLoader, clock).executeScript(options.jobOptions());
            };
        } catch (StartException e) {
            error(e, options.logFormat() == LoggingConfig.Format.JSON);
            return e.code();
        } catch (ParameterException e) {
            // The parameter name becomes the reported field, and the diagnostic code of the
            // original exception is kept.
            error(new StartException(2, safeMessage(e), e, e.code(), e.parameterName(), null, null), options.logFormat() == LoggingConfig.Format.JSON);
            return 2;
        } catch (DefinitionException e) {
            error(new StartException(2, safeMessage(e), e, e.code(), null, null, null), options.logFormat() == LoggingConfig.Format.JSON);
            return 2;
        } catch (GroovyDslException e) {
            // The Groovy source location is rendered as file and line joined by a colon, for
            // example "job.groovy:12".
            error(new StartException(2, safeMessage(e), e, e.code(), e.fieldName(), e.taskId(),
                    e.source() == null ? null : e.source().file() + ":" + e.source().line()),
                    options.logFormat() == LoggingConfig.Format.JSON);
            return 2;
        } catch (Throwable e) {
            error(new StartException(40, "Interner Runnerfehler: " + safeMessage(e), e, "INTERNAL_ERROR", null, null, null),
                    options.logFormat() == LoggingConfig.Format.JSON);
            return 40;
        }
    }

    private int packageCommand(CliOptions options) {
        // With the help flag, only the help text is printed and no packaging is attempted.
        if (options.help()) {
            out.println(Messages.get(locale, "cli.package.help"));
            return 0;
        }
        try {
            JobPackageBuilder.PackageResult result = new JobPackager("0.1.0-SNAPSHOT", locale).packageJob(options.job(), options.output());
            out.println(Messages.format(locale, "cli.package.created", result.output()));
            out.println(Messages.format(locale, "cli.package.job", result.name(), result.version()));
            out.println(Messages.format(locale, "cli.package.entryClass", result.entryClass()));
            out.println(Messages.format(locale, "cli.package.classes", result.classCount(), result.resourceCount()));
            return 0;
        } catch (PackageException e) {
            // Rethrown as code 2 with the packager's diagnostic code; execute's StartException
            // branch then prints it.
            throw new StartException(2, safeMessage(e), e, e.code(), null, null, null);
        }
    }

    /**
     * The registry is loaded before the format check, so a registry failure happens for both text
     * and AsciiDoc output.
     */
    private int operations(CliOptions options) {
        OperationRegistry registry = loadRegistry();
        if (options.docFormat() == DocFormat.ADOC) return asciiDocOperations(registry, options);
        HelpPrinter help = new HelpPrinter(out, locale);
        if (options.operationSymbol() == null) {
            help.operations(registry);
            return 0;
        }
        try {
            // Matching is case-sensitive on the symbol; when nothing matches, the StartException
            // message carries a possible suggestion.
            help.operation(registry.registered().stream()
                    .filter(entry -> entry.operation().symbol().equals(options.operationSymbol()))
                    .findFirst()
                    .orElseThrow(() -> new StartException(2, unknownSymbol(registry, options.operationSymbol()))));
            return 0;
        } catch (DefinitionException e) {
            throw new StartException(2, safeMessage(e), e);
        }
    }

    /**
     * Without a symbol, the whole registry is rendered to the output location; with a symbol, the
     * table goes to standard output when no output is given, otherwise it is written there.
     */
    private int asciiDocOperations(OperationRegistry registry, CliOptions options) {
        AsciiDocTaskRenderer renderer = new AsciiDocTaskRenderer();
        try {
            if (options.operationSymbol() == null) {
                renderer.render(registry, options.output(), locale);
                return 0;
            }
            OperationType<?, ?> operation = registry.registered().stream()
                    .map(OperationRegistry.RegisteredOperation::operation)
                    .filter(entry -> entry.symbol().equals(options.operationSymbol()))
                    .findFirst()
                    .orElseThrow(() -> new StartException(2, unknownSymbol(registry, options.operationSymbol())));
            if (options.output() == null) out.print(renderer.renderTaskTable(operation, locale));
            else renderer.writeTask(operation, options.output(), locale);
            return 0;
        } catch (IOException e) {
            // I/O failures while writing become code 2 with a localized message that includes the
            // cause text.
            throw new StartException(2, Messages.format(locale, "cli.error.operations.write", safeMessage(e)), e);
        }
    }

    /**
     * Uses the injected class loader and the current locale; definition problems become exit code
     * 2.
     */
    private OperationRegistry loadRegistry() {
        try {
            return OperationRegistry.load(classLoader, locale);
        } catch (DefinitionException e) {
            throw new StartException(2, safeMessage(e), e);
        }
    }

    private void commandHelp() {
        out.println(Messages.get(locale, "cli.commandHelp"));
    }

    /**
     * Suggests the first symbol from registry.all() that equals the input ignoring case or
     * contains it in lower case; for input "csv", a registered "CsvImport" would be suggested, and
     * when nothing matches the hint is empty.
     */
    private String unknownSymbol(OperationRegistry registry, String symbol) {
        String suggestion = registry.all().stream()
                .map(operation -> operation.symbol())
                .filter(candidate -> candidate.equalsIgnoreCase(symbol)
                        || candidate.toLowerCase().contains(symbol.toLowerCase()))
                .findFirst()
                .orElse(null);
        String hint = suggestion == null ? "" : Messages.format(locale, "cli.error.unknownOperation.suggestion", suggestion);
        return Messages.format(locale, "cli.error.unknownOperation", symbol, hint);
    }

    /**
     * The JSON branch always writes exactly one event, with sequence 1 and event_id set to
     * commandId plus ":1"; LinkedHashMap keeps the field order stable in the output.
     */
    private void error(StartException exception, boolean json) {
        String message = safeMessage(exception);
        if (json) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("schema_version", 1);
            event.put("timestamp", clock.instant().toString());
            event.put("sequence", 1);
            event.put("event_id", commandId + ":1");
            event.put("level", "ERROR");
            event.put("event_name", "gretl.cli.error");
            event.put("message", message);
            event.put("command_id", commandId);
            event.put("exit_code", exception.code());
            err.println(Json.write(event));
        } else {
            // Only field, task and source values that are not blank are added, each under its
            // localized label.
            Map<String, String> details = new LinkedHashMap<>();
            if (exception.field() != null && !exception.field().isBlank()) details.put(Messages.get(locale, "log.field.field"), exception.field());
            if (exception.task() != null && !exception.task().isBlank()) details.put(Messages.get(locale, "log.field.task"), exception.task());
            if (exception.source() != null && !exception.source().isBlank()) details.put(Messages.get(locale, "log.field.source"), exception.source());
            err.println(new TextFormatter(locale).formatProblem(clock.instant(), exception.diagnosticCode(), null, message, details));
        }
    }

    /**
     * Stops one element early so that index + 1 stays in bounds; for ["run", "--lang", "fr"] it
     * returns "fr", and a trailing "--lang" with no value is ignored.
     */
    private static String requestedLanguage(String[] args) {
        for (int index = 0; index < args.length - 1; index++) {
            if (args[index].equals("--lang")) return args[index + 1];
        }
        return null;
    }

    /**
     * The same bounded scan as requestedLanguage; the value "json" matches in any case, for
     * example "JSON".
     */
    private static boolean jsonRequested(String[] args) {
        for (int index = 0; index < args.length - 1; index++) {
            if (args[index].equals("--log-format") && args[index + 1].equalsIgnoreCase("json")) return true;
        }
        return false;
    }

    /**
     * Falls back to the class name when the message is null or blank, so error output never shows
     * an empty message.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getName() : message;
    }
}
