/*
 * One declared operation output; reader extracts its value from the operation's result.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

public record OutputField<O, V>(String name, String valueType, boolean nullable, Function<O, V> reader) {
}
