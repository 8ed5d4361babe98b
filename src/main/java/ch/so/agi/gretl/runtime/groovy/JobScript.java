/*
 * Lets a Groovy job script declare tasks by calling operation symbols as methods. evaluate stores
 * the registry, locale and file name, then runs the script. Each unknown method call lands in
 * methodMissing, which builds a Task, runs its closure against a TaskSpec, applies defaults,
 * checks required fields and records the task. Tasks come back in declaration order.
 */
package ch.so.agi.gretl.runtime.groovy;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.runner.OperationRegistry;
import groovy.lang.Closure;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.Script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Base class of job scripts. */
public abstract class JobScript extends Script {
    public record Task(String id, OperationType<?, ?> operation, Map<String, Object> values, List<String> dependsOn) {
    }

    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private OperationRegistry registry;
    private Locale locale;
    private String fileName;

    public Map<String, Task> evaluate(OperationRegistry registry, Locale locale, String fileName) {
        this.registry = registry;
        this.locale = locale;
        this.fileName = fileName;
        run();
        return tasks;
    }

    /** An operation's symbol called with a task id and a closure declares a task. */
    public Object methodMissing(String name, Object args) {
        Object[] arguments = (Object[]) args;
        // The first argument is the task id and the last is the closure, so fileCopy('stage') {
        // ... } yields the id stage.
        String id = String.valueOf(arguments[0]);
        // The first registered operation with a matching symbol wins; an unknown symbol fails
        // before the duplicate check.
        OperationType<?, ?> operation = registry.all().stream().filter(candidate -> candidate.symbol().equals(name)).findFirst()
                .orElseThrow(() -> error("DSL_UNKNOWN_OPERATION", null, id, "cli.error.unknownOperation", name, ""));
        if (tasks.containsKey(id)) throw error("DSL_DUPLICATE_TASK", null, id, "dsl.error.duplicateTask", id);
        Task task = new Task(id, operation, new LinkedHashMap<>(), new ArrayList<>());
        Closure<?> body = (Closure<?>) arguments[arguments.length - 1];
        body.setDelegate(new TaskSpec(task));
        // DELEGATE_FIRST sends assignments like from = 'x' and calls like dependsOn 'a' to the
        // TaskSpec before the script.
        body.setResolveStrategy(Closure.DELEGATE_FIRST);
        body.call();
        for (InputField<?, ?> field : operation.inputs()) {
            // Defaults are filled after the closure, so only unset fields take them, and a
            // required field with a default never fails the next check.
            field.defaultValue().ifPresent(value -> task.values().putIfAbsent(field.name(), value));
            if (field.required() && !task.values().containsKey(field.name())) throw error("DSL_MISSING_FIELD", field.name(), id, "dsl.error.missingField", field.name(), id);
        }
        // A task is recorded only after all of its checks pass.
        tasks.put(id, task);
        return null;
    }

    /** The error at the job file's current line. */
    private GroovyDslException error(String code, String field, String task, String key, Object... arguments) {
        // Walks the current stack to the first frame from the job file that has a positive line,
        // which is the line of the script statement being run. The source is null when no such
        // frame is found.
        StackTraceElement frame = Arrays.stream(Thread.currentThread().getStackTrace())
                .filter(element -> fileName.equals(element.getFileName()) && element.getLineNumber() > 0).findFirst().orElse(null);
        return new GroovyDslException(code, Messages.format(locale, key, arguments), field, task,
                frame == null ? null : new GroovyDslException.Source(fileName, frame.getLineNumber()));
    }

    /** The task closure's delegate. */
    public final class TaskSpec extends GroovyObjectSupport {
        private final Task task;

        TaskSpec(Task task) {
            this.task = task;
        }

        public void dependsOn(String... ids) {
            task.dependsOn().addAll(List.of(ids));
        }

        @Override
        public void setProperty(String name, Object value) {
            if (task.operation().inputs().stream().noneMatch(field -> field.name().equals(name))) {
                throw error("DSL_UNKNOWN_FIELD", name, task.id(), "dsl.error.unknownField", name, task.id());
            }
            // CharSequence values such as GStrings are stored as String, so operations can cast
            // them, as FileCopy does.
            task.values().put(name, value instanceof CharSequence ? value.toString() : value);
        }
    }
}
