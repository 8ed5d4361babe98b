/*
 * Serializes a value, such as an event map, to JSON with Groovy's JsonOutput.
 */
package ch.so.agi.gretl.runtime.logging;

import groovy.json.JsonOutput;

public final class Json {
    private Json() {
    }

    public static String write(Object value) {
        return JsonOutput.toJson(value);
    }
}
