/* Stand-in for J2V8's V8Array: the argument list of a function call into the Rhino runtime (see V8). */
package com.eclipsesource.v8;

import java.util.ArrayList;
import java.util.List;

public class V8Array {

    final List<Object> values = new ArrayList<>();

    public V8Array(V8 v8) {
    }

    public V8Array push(int value) {
        values.add(value);
        return this;
    }

    public V8Array push(boolean value) {
        values.add(value);
        return this;
    }

    public V8Array push(double value) {
        values.add(value);
        return this;
    }

    public V8Array push(String value) {
        values.add(value);
        return this;
    }

    /** As J2V8: numbers, booleans, strings, V8 objects and null; anything else is refused. */
    public V8Array push(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
            values.add(value);
        } else if (value instanceof V8Object) {
            values.add(((V8Object) value).object);
        } else {
            throw new IllegalArgumentException("Unsupported Object of type: " + value.getClass());
        }
        return this;
    }

    public void release() {
        values.clear();
    }
}
