/*
 * Copies one file into a folder relative to the job's base folder and reports the copied file's
 * path as its output. input passes the task's map through unchanged, so execute reads the values
 * JobScript stored, including the overwrite default of false.
 */
package ch.so.agi.gretl.runtime.operations;

import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Copies a file into a folder, created when missing. */
public final class FileCopy implements OperationType<Map<String, Object>, Path> {
    public String id() {
        return "ch.so.agi.gretl.fileCopy";
    }

    public String symbol() {
        return "fileCopy";
    }

    public List<InputField<Map<String, Object>, ?>> inputs() {
        return List.of(new InputField<>("from", "String", true, Optional.empty(), List.of(), "'input.csv'"),
                new InputField<>("into", "String", true, Optional.empty(), List.of(), "'out'"),
                new InputField<>("overwrite", "Boolean", false, Optional.of(false), List.of(), "true"));
    }

    public List<OutputField<Path, ?>> outputs() {
        return List.of(new OutputField<>("file", "String", false, Path::toString));
    }

    public String example() {
        return "fileCopy('copy') {\n    from = 'input.csv'\n    into = 'out'\n}";
    }

    public Map<String, Object> input(Map<String, Object> values) {
        return values;
    }

    public Path execute(Map<String, Object> input, Path baseDir) throws IOException {
        Path source = baseDir.resolve((String) input.get("from"));
        // The target keeps the source's file name inside into, with missing folders created. For
        // example, from 'input.csv' and into 'out' give out/input.csv.
        Path target = Files.createDirectories(baseDir.resolve((String) input.get("into"))).resolve(source.getFileName());
        // Without overwrite, an existing target makes Files.copy throw, which fails the task.
        return Files.copy(source, target, (Boolean) input.get("overwrite") ? new CopyOption[] {StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0]);
    }
}
