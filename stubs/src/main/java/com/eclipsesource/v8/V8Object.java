/* Stand-in for J2V8's V8Object: a JavaScript object of a Mozilla Rhino scope (see V8). */
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class V8Object {

    protected V8 runtime;
    protected Scriptable object;

    /** For V8 itself, whose object is the global scope it creates. */
    V8Object() {
    }

    public V8Object(V8 v8) {
        runtime = v8;
        Context cx = V8.enter();
        try {
            object = cx.newObject(v8.object);
        } finally {
            Context.exit();
        }
    }

    /** Makes jsFunctionName a JavaScript function that calls methodName on receiver by reflection. */
    public V8Object registerJavaMethod(final Object receiver, String methodName, String jsFunctionName, final Class<?>[] parameterTypes) {
        final Method method = findMethod(receiver.getClass(), methodName, parameterTypes);
        method.setAccessible(true);
        BaseFunction function = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                Object[] javaArgs = new Object[parameterTypes.length];
                for (int i = 0; i < javaArgs.length; i++) {
                    // Rhino converts each argument to its declared type, so a V8Object parameter
                    // cannot take a JavaScript object as it can under J2V8.
                    javaArgs[i] = i < args.length ? Context.jsToJava(args[i], parameterTypes[i]) : null;
                }
                try {
                    Object result = method.invoke(receiver, javaArgs);
                    return method.getReturnType() == void.class ? Context.getUndefinedValue() : Context.javaToJS(result, scope);
                } catch (InvocationTargetException e) {
                    throw Context.throwAsScriptRuntimeEx(e.getCause());
                } catch (IllegalAccessException e) {
                    throw Context.throwAsScriptRuntimeEx(e);
                }
            }
        };
        ScriptableObject.defineProperty(object, jsFunctionName, function, ScriptableObject.EMPTY);
        return this;
    }

    private static Method findMethod(Class<?> type, String name, Class<?>[] parameterTypes) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new IllegalArgumentException("No such method: " + type.getName() + "." + name);
    }

    public V8Object add(String key, V8Object value) {
        ScriptableObject.putProperty(object, key, value == null ? null : value.object);
        return this;
    }

    public void release() {
        object = null;
    }
}
