/*
 * Discovers OperationType implementations through ServiceLoader on the given class loader and
 * keeps them in discovery order. all exposes just the operations, which JobScript searches by
 * symbol.
 */
package ch.so.agi.gretl.runtime.runner;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.OperationType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/** The ServiceLoader's operations, each with the jar or folder it came from. */
public record OperationRegistry(List<RegisteredOperation> registered) {
    public record RegisteredOperation(OperationType<?, ?> operation, String origin) {
    }

    public static OperationRegistry load(ClassLoader classLoader, Locale locale) {
        List<RegisteredOperation> registered = new ArrayList<>();
        try {
            for (OperationType<?, ?> operation : ServiceLoader.load(OperationType.class, classLoader)) {
                // The origin is the last element of the code source location: the jar's file name,
                // or the folder name for unpacked classes.
                Path origin = Path.of(operation.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
                registered.add(new RegisteredOperation(operation, origin.getFileName().toString()));
            }
        } catch (ServiceConfigurationError e) {
            // A provider that cannot be loaded or instantiated becomes a DefinitionException with
            // OPERATION_LOAD_FAILED.
            throw new DefinitionException("OPERATION_LOAD_FAILED", Messages.format(locale, "runtime.error.operationLoad", e.getMessage()));
        }
        return new OperationRegistry(registered);
    }

    public List<OperationType<?, ?>> all() {
        return registered.stream().map(RegisteredOperation::operation).toList();
    }
}
