/*
 * Executes check, plan or run for one job script. executeScript first sets the locale and logging
 * config, which the parameter lookup and log read later. evaluate then compiles the Groovy script
 * on the JobScript base class and collects its tasks in declaration order. visit orders the wanted
 * tasks so that dependencies come first. Check reports a count, plan renders that order as text,
 * and run executes each task and logs events to the error stream.
 */
package ch.so.agi.gretl.job.runtime;

import ch.so.agi.gretl.i18n.LocaleSelection;
import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.groovy.GroovyDslException;
import ch.so.agi.gretl.runtime.groovy.JobScript;
import ch.so.agi.gretl.runtime.logging.Json;
import ch.so.agi.gretl.runtime.logging.LoggingConfig;
import ch.so.agi.gretl.runtime.logging.TextFormatter;
import ch.so.agi.gretl.runtime.runner.DefinitionException;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;
import ch.so.agi.gretl.runtime.runner.ParameterException;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.syntax.SyntaxException;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/** Evaluates a job script, then checks, plans or runs its tasks. */
public final class JobRuntime {
    private final PrintStream out;
    private final PrintStream err;
    private final Map<String, String> environment;
    private final Path startCwd;
    private final ClassLoader classLoader;
    private final Clock clock;
    /**
     * One random id per runtime; every JSON event carries it and builds its event_id from it.
     */
    private final String commandId = UUID.randomUUID().toString();
    private Locale locale;
    private LoggingConfig logging;
    private int sequence;

    public JobRuntime(PrintStream out, PrintStream err, Map<String, String> environment, Path startCwd, ClassLoader classLoader, Clock clock) {
        this.out = out;
        this.err = err;
        this.environment = environment;
        this.startCwd = startCwd;
        this.classLoader = classLoader;
        this.clock = clock;
    }

    public int executeScript(JobOptions options) throws IOException {
        locale = LocaleSelection.resolve(options.language(), environment.get("GRETL_LANGUAGE"), null, Locale.getDefault());
        logging = options.logging();
        Map<String, JobScript.Task> tasks = evaluate(options);
        List<JobScript.Task> order = new ArrayList<>();
        // Without --target every task is a root, taken in declaration order. For JOB the order is
        // stage, then publish, because visit finds publish's dependency stage already placed.
        for (String id : options.target() == null ? tasks.keySet() : List.of(options.target())) visit(id, tasks, new ArrayList<>(), order);
        if (options.mode() == JobOptions.Mode.RUN) return run(order);
        // Check counts every declared task, even when --target narrows the order.
        String text = options.mode() == JobOptions.Mode.CHECK ? Messages.format(locale, "runtime.valid", tasks.size()) + "\n" : plan(order, options.graph());
        // Check output always goes to stdout; only a plan is written to --output.
        if (options.output() == null || options.mode() == JobOptions.Mode.CHECK) out.print(text);
        else Files.writeString(options.output(), text);
        return 0;
    }

    private Map<String, JobScript.Task> evaluate(JobOptions options) throws IOException {
        // Groovy reads params.source through get, so a script that touches an undefined parameter
        // fails with PARAMETER_MISSING instead of seeing null.
        Properties params = new Properties() {
            @Override
            public Object get(Object name) {
                if (!containsKey(name)) throw new ParameterException("PARAMETER_MISSING", String.valueOf(name), Messages.format(locale, "runtime.error.parameterMissing", name));
                return super.get(name);
            }
        };
        if (options.paramsFile() != null) {
            try (Reader reader = Files.newBufferedReader(options.paramsFile())) {
                params.load(reader);
            }
        }
        // Command-line params are applied after the file, so they override it. Splitting at the
        // first '=' keeps the rest whole: 'sql=a=b' gives key sql and value a=b, while 'x' alone
        // is invalid.
        for (String param : options.params()) {
            String[] pair = param.split("=", 2);
            if (pair.length < 2) throw new ParameterException("PARAMETER_INVALID", param, Messages.format(locale, "runtime.error.parameterInvalid", param));
            params.put(pair[0], pair[1]);
        }
        CompilerConfiguration configuration = new CompilerConfiguration();
        // This base class makes calls such as fileCopy('a') { } reach JobScript.methodMissing.
        configuration.setScriptBaseClass(JobScript.class.getName());
        String fileName = options.job().getFileName().toString();
        try {
            JobScript script = (JobScript) new GroovyShell(classLoader, new Binding(Map.of("params", params, "env", environment)), configuration).parse(Files.readString(options.job()), fileName);
            return script.evaluate(OperationRegistry.load(classLoader, locale), locale, fileName);
        } catch (MultipleCompilationErrorsException e) {
            // Only the first syntax error is reported; when the collector holds none, the raw
            // compiler message is used and no source line is given.
            SyntaxException syntax = e.getErrorCollector().getSyntaxError(0);
            throw new GroovyDslException("DSL_SYNTAX", Messages.format(locale, "dsl.error.syntax", syntax == null ? e.getMessage() : syntax.getOriginalMessage()),
                    null, null, syntax == null ? null : new GroovyDslException.Source(fileName, syntax.getLine()));
        }
    }

    /** Adds what the task depends on, then the task. */
    private void visit(String id, Map<String, JobScript.Task> tasks, List<String> path, List<JobScript.Task> order) {
        JobScript.Task task = tasks.get(id);
        if (task == null) throw new DefinitionException("UNKNOWN_TASK", Messages.format(locale, "runtime.error.unknownTask", id));
        // path holds the chain being expanded, and meeting an id on it again means a cycle. For
        // example, stage depends on publish, which depends on stage.
        if (path.contains(id)) throw new DefinitionException("TASK_CYCLE", Messages.format(locale, "runtime.error.cycle", id));
        // A task reached through two routes is added once.
        if (order.contains(task)) return;
        path.add(id);
        for (String dependency : task.dependsOn()) visit(dependency, tasks, path, order);
        path.remove(id);
        order.add(task);
    }

    private static String plan(List<JobScript.Task> order, String graph) {
        boolean mermaid = "mermaid".equals(graph);
        // PlantUML output gets a matching @enduml at the end, and Mermaid output has no footer.
        // For JOB with plantuml the lines are @startuml, [stage], [stage] --> [publish], @enduml.
        StringBuilder plan = new StringBuilder(graph == null ? "" : mermaid ? "flowchart TD\n" : "@startuml\n");
        for (JobScript.Task task : order) {
            // Without a graph each task is one line of id and operation symbol, e.g. stage
            // (fileCopy).
            if (graph == null) plan.append(task.id()).append(" (").append(task.operation().symbol()).append(")\n");
            else if (task.dependsOn().isEmpty()) plan.append(mermaid ? "  " + task.id() : "[" + task.id() + "]").append('\n');
            else for (String dependency : task.dependsOn()) {
                // A task with dependencies is drawn only through its edges, one per dependency,
                // and not as a separate node.
                plan.append(mermaid ? "  " + dependency + " --> " + task.id() : "[" + dependency + "] --> [" + task.id() + "]").append('\n');
            }
        }
        return graph == null || mermaid ? plan.toString() : plan.append("@enduml\n").toString();
    }

    @SuppressWarnings("unchecked")
    private int run(List<JobScript.Task> order) {
        // Tasks run strictly in plan order. The first failure logs the exception and returns exit
        // code 1, so later tasks do not run.
        for (JobScript.Task task : order) {
            log(LoggingConfig.Level.INFO, "started", task.id(), null);
            OperationType<Object, Object> operation = (OperationType<Object, Object>) task.operation();
            Map<String, Object> outputs = new LinkedHashMap<>();
            try {
                // The operation turns the task's field map into its input and then runs against
                // the start folder, so relative paths in the script resolve there.
                Object result = operation.execute(operation.input(task.values()), startCwd);
                for (OutputField<Object, ?> field : operation.outputs()) outputs.put(field.name(), field.reader().apply(result));
            } catch (Exception e) {
                log(LoggingConfig.Level.ERROR, "failed", task.id(), e);
                return 1;
            }
            log(LoggingConfig.Level.INFO, "finished", task.id(), outputs);
        }
        return 0;
    }

    private void log(LoggingConfig.Level level, String event, String taskId, Object detail) {
        // Levels compare by enum position, so with INFO configured TRACE and DEBUG events are
        // dropped and ERROR events always pass.
        if (level.compareTo(logging.level()) < 0) return;
        // The key is runtime.task.started, .failed or .finished, with the task id and the outputs
        // or the exception as arguments.
        String message = Messages.format(locale, "runtime.task." + event, taskId, detail);
        if (logging.format() == LoggingConfig.Format.TEXT) {
            err.println(new TextFormatter(locale).formatProblem(clock.instant(), null, level, message, Map.of()));
            return;
        }
        // The sequence grows only for JSON output, so two tasks that both finish emit sequence 1
        // to 4.
        sequence++;
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("schema_version", 1);
        json.put("timestamp", clock.instant().toString());
        json.put("sequence", sequence);
        json.put("event_id", commandId + ":" + sequence);
        json.put("level", level.name());
        json.put("event_name", "gretl.task." + event);
        json.put("message", message);
        json.put("command_id", commandId);
        json.put("task_id", taskId);
        err.println(Json.write(json));
    }
}
