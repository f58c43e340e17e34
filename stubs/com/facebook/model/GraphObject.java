/*
 * Factory.create backs a Graph interface with a dynamic proxy over the JSON: getters read fields,
 * and JSON null reads as null. Any setter throws UnsupportedOperationException here, whereas the
 * SDK's proxies also support setters that write into the JSON.
 */
package com.facebook.model;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the Facebook SDK 3.x Graph object: a typed view of a Graph JSON object. As in the
 * SDK, Factory.create makes an interface's getters read the JSON's fields (getFirstName reads
 * "first_name").
 */
public interface GraphObject {
    Object getProperty(String propertyName);

    JSONObject getInnerJSONObject();

    final class Factory {
        private Factory() {
        }

        public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
            Object proxy = Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
                    new Class<?>[] { graphObjectClass }, new JsonHandler(json));
            return graphObjectClass.cast(proxy);
        }

        private static final class JsonHandler implements InvocationHandler {
            private final JSONObject mJson;

            JsonHandler(JSONObject json) {
                mJson = json;
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                int argCount = args == null ? 0 : args.length;
                if (method.getDeclaringClass() == Object.class) {
                    if (name.equals("equals")) {
                        return proxy == args[0];
                    } else if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    return "GraphObject" + mJson;
                }
                if (name.equals("getInnerJSONObject") && argCount == 0) {
                    return mJson;
                }
                if (name.equals("getProperty") && argCount == 1) {
                    return property((String) args[0]);
                }
                if (name.startsWith("get") && name.length() > 3 && argCount == 0) {
                    Object value = property(toPropertyName(name.substring(3)));
                    if (value != null && method.getReturnType() == String.class) {
                        return value.toString();
                    }
                    return value;
                }
                throw new UnsupportedOperationException("GraphObject does not support " + method);
            }

            private Object property(String propertyName) {
                Object value = mJson.opt(propertyName);
                return value == JSONObject.NULL ? null : value;
            }

            private static String toPropertyName(String getterSuffix) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < getterSuffix.length(); i++) {
                    char c = getterSuffix.charAt(i);
                    if (Character.isUpperCase(c) && i > 0) {
                        builder.append('_');
                    }
                    builder.append(Character.toLowerCase(c));
                }
                return builder.toString();
            }
        }
    }
}
