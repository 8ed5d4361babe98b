/*
 * Turns command-line arguments into one immutable options record in a single left-to-right pass,
 * then checks the combination. Options that take a value consume the next argument through oneOf,
 * and input files are resolved against the start folder through existing. Every usage error is a
 * StartException with code 2 and a localized message. Only run, check and plan get a JobOptions
 * for JobRuntime, while operations keeps its positional as the operation symbol.
 */
package ch.so.agi.gretl.cli;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.job.runtime.JobOptions;
import ch.so.agi.gretl.job.runtime.StartException;
import ch.so.agi.gretl.runtime.logging.LoggingConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public record CliOptions(Command command, boolean help, Path job, Path output, String operationSymbol, DocFormat docFormat,
                         LoggingConfig.Format logFormat, String language, JobOptions jobOptions) {
    /**
     * Declaration order carries meaning: parse uses compareTo, so PACKAGE and later commands need
     * a file and RUN and later get JobOptions. RUN, CHECK and PLAN must also match the
     * JobOptions.Mode names.
     */
    public enum Command { HELP, COMMAND_HELP, VERSION, OPERATIONS, PACKAGE, RUN, CHECK, PLAN }

    public static CliOptions parse(String[] args, Path startCwd, Locale locale) {
        Command command = null;
        boolean help = false;
        String positional = null;
        Path output = null;
        Path paramsFile = null;
        String target = null;
        String graph = null;
        String language = null;
        DocFormat docFormat = DocFormat.TEXT;
        LoggingConfig.Format logFormat = LoggingConfig.Format.TEXT;
        LoggingConfig.Level logLevel = LoggingConfig.Level.INFO;
        List<String> params = new ArrayList<>();
        for (int index = 0; index < args.length; index++) {
            String arg = args[index];
            switch (arg) {
                case "--help" -> help = true;
                // --version only takes effect when no command word came first; after one, the
                // command stands.
                case "--version" -> command = command == null ? Command.VERSION : command;
                // oneOf returns the canonical spelling, so 'adoc' becomes ADOC before valueOf, and
                // a value such as pdf fails as invalid.
                case "--format" -> docFormat = DocFormat.valueOf(oneOf(args, ++index, locale, "TEXT", "ADOC"));
                case "--output" -> output = startCwd.resolve(oneOf(args, ++index, locale));
                case "--target" -> target = oneOf(args, ++index, locale);
                case "--param" -> params.add(oneOf(args, ++index, locale));
                case "--params-file" -> paramsFile = existing(startCwd, oneOf(args, ++index, locale), locale);
                case "--graph" -> graph = oneOf(args, ++index, locale, "mermaid", "plantuml");
                case "--lang" -> language = oneOf(args, ++index, locale, "de", "en");
                case "--log-format" -> logFormat = LoggingConfig.Format.valueOf(oneOf(args, ++index, locale, "TEXT", "JSON"));
                case "--log-level" -> logLevel = LoggingConfig.Level.valueOf(oneOf(args, ++index, locale, "TRACE", "DEBUG", "INFO", "WARN", "ERROR"));
                // The first command word sets the command and a later one becomes the positional,
                // so 'check run' checks a file named run; a third command word is rejected.
                case "operations", "package", "run", "check", "plan" -> {
                    if (command == null) command = Command.valueOf(arg.toUpperCase(Locale.ROOT));
                    else if (positional == null) positional = arg;
                    else throw unexpected(arg, locale);
                }
                default -> {
                    // This rejects anything before a command word, a second positional, and any
                    // unknown double-dash option.
                    if (command == null || positional != null || arg.startsWith("--")) throw unexpected(arg, locale);
                    positional = arg;
                }
            }
        }
        // No command, or --version together with --help, shows general help. --help with another
        // command returns command help at once and skips the file checks below, except for
        // package, which keeps its own command.
        if (command == null || command == Command.VERSION && help) command = Command.HELP;
        else if (help) return new CliOptions(command == Command.PACKAGE ? command : Command.COMMAND_HELP, true, null, null, null, docFormat, logFormat, language, null);
        Path job = null;
        // An AsciiDoc listing of operations needs either a symbol or --output.
        if (command == Command.OPERATIONS && docFormat == DocFormat.ADOC && positional == null && output == null) {
            throw new StartException(2, Messages.get(locale, "cli.error.adocOutput"));
        }
        if (command.compareTo(Command.PACKAGE) >= 0) {
            if (positional == null) throw new StartException(2, Messages.format(locale, "cli.error.missing", command == Command.PACKAGE ? "job-package.json" : "job.groovy"));
            job = existing(startCwd, positional, locale);
            if (command == Command.PACKAGE && output == null) throw new StartException(2, Messages.format(locale, "cli.error.missing", "--output"));
        }
        // Mode.valueOf(command.name()) maps RUN, CHECK and PLAN one to one; earlier commands get
        // null.
        JobOptions jobOptions = command.compareTo(Command.RUN) < 0 ? null : new JobOptions(JobOptions.Mode.valueOf(command.name()), job, target, paramsFile,
                params, new LoggingConfig(logFormat, logLevel), graph, output, language);
        return new CliOptions(command, false, job, output, command == Command.OPERATIONS ? positional : null, docFormat, logFormat, language, jobOptions);
    }

    /** The option's value; with a list, the entry that equals it ignoring case. */
    private static String oneOf(String[] args, int index, Locale locale, String... allowed) {
        // An option given as the last argument has no value; args[index - 1] is that option's name
        // and is used in the message.
        if (index >= args.length) throw new StartException(2, Messages.format(locale, "cli.error.missing", args[index - 1]));
        for (String candidate : allowed) {
            if (candidate.equalsIgnoreCase(args[index])) return candidate;
        }
        // An empty allowed list accepts any value verbatim, as for --output or --param.
        if (allowed.length == 0) return args[index];
        throw new StartException(2, Messages.format(locale, "cli.error.invalidValue", args[index - 1], args[index]));
    }

    private static Path existing(Path startCwd, String name, Locale locale) {
        Path file = startCwd.resolve(name);
        if (!Files.isRegularFile(file)) throw new StartException(2, Messages.format(locale, "cli.error.fileNotFound", file));
        return file;
    }

    private static StartException unexpected(String arg, Locale locale) {
        return new StartException(2, Messages.format(locale, "cli.error.unexpected", arg));
    }
}
