package com.assaabloy.mobilekeys.api.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the methods that the SDK's classes look up reflectively, and finds the classes that hold them.
 * The classes are named in a hidden class table that this project does not ship, so a class lookup
 * decodes nothing and throws.
 */
public final class ReflectionCache {

    public static final Map<Integer, Object> cache = new ConcurrentHashMap<>();
    public static final Map<Integer, Object> methodCache = cache;
    public static final Map<Integer, Object> methods = cache;

    private ReflectionCache() {
    }

    public static Object loadClass(int classId, char classKey, int nameLength) {
        throw new UnsupportedOperationException("hidden class table is not shipped: class " + classId
                + " cannot be resolved");
    }

    public static Object resolve(int classId, char classKey, int nameLength) {
        return loadClass(classId, classKey, nameLength);
    }

    public static Object resolveClass(int classId, char classKey, int nameLength) {
        return loadClass(classId, classKey, nameLength);
    }

    public static Object lookup(int classId, char classKey, int nameLength) {
        return loadClass(classId, classKey, nameLength);
    }

    public static Object findFirstClass(int classId, char classKey, int nameLength) {
        return loadClass(classId, classKey, nameLength);
    }
}
