/*
 * A loadable operation: input turns a task's field map into I, execute runs it in a base folder,
 * and outputs read the O result.
 */
package ch.so.agi.gretl.runtime.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public interface OperationType<I, O> {
    String id();

    String symbol();

    List<InputField<I, ?>> inputs();

    List<OutputField<O, ?>> outputs();

    String example();

    I input(Map<String, Object> values);

    O execute(I input, Path baseDir) throws Exception;
}
