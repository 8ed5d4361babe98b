/*
 * One declared operation input: name, type label, required flag, optional default, allowed values
 * and a DSL example.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.Optional;

public record InputField<I, V>(String name, String valueType, boolean required, Optional<V> defaultValue, List<String> allowedValues, String example) {
}
