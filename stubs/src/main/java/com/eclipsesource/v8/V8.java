/* Stand-in for J2V8's V8 runtime: hands on to Mozilla Rhino, interpreted (optimization level -1) so it runs on Android class loaders. */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class V8 extends V8Object {

    private V8() {
        runtime = this;
        Context cx = enter();
        try {
            object = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    public Object executeScript(String script) {
        Context cx = enter();
        try {
            // Undefined comes back as null, where J2V8 gives its Undefined value, and script
            // errors stay Rhino exceptions rather than V8ScriptExecutionException.
            return toJava(cx.evaluateString(object, script, "script", 1, null));
        } finally {
            Context.exit();
        }
    }

    public String executeStringFunction(String name, V8Array parameters) {
        Object result = call(name, parameters);
        if (!(result instanceof CharSequence)) throw new IllegalStateException(name + " did not return a String: " + result);
        return result.toString();
    }

    public int executeIntegerFunction(String name, V8Array parameters) {
        Object result = call(name, parameters);
        // A wrong result type throws IllegalStateException here, where J2V8 throws
        // V8ResultUndefined.
        if (!(result instanceof Number) || ((Number) result).doubleValue() != ((Number) result).intValue()) {
            throw new IllegalStateException(name + " did not return an Integer: " + result);
        }
        return ((Number) result).intValue();
    }

    public void executeVoidFunction(String name, V8Array parameters) {
        call(name, parameters);
    }

    private Object call(String name, V8Array parameters) {
        Context cx = enter();
        try {
            Object function = ScriptableObject.getProperty(object, name);
            if (!(function instanceof Function)) throw new IllegalStateException(name + " is not a function");
            Object[] args = new Object[parameters == null ? 0 : parameters.values.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = Context.javaToJS(parameters.values.get(i), object);
            }
            return toJava(((Function) function).call(cx, object, object, args));
        } finally {
            Context.exit();
        }
    }

    private static Object toJava(Object value) {
        if (value == null || value instanceof Undefined) return null;
        if (value instanceof CharSequence) return value.toString();
        return value;
    }

    /**
     * The flag is ignored, while J2V8 throws when it is true and objects are still unreleased.
     */
    public void release(boolean reportMemoryLeaks) {
        object = null;
    }
}
