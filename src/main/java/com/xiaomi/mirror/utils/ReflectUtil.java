/*
 * Thin wrappers over Java reflection that read and write fields and invoke methods by name. Two
 * lookup styles are used. getField and getMethod find only public members but also search
 * superclasses. getDeclaredField finds a member at any access level, but only on the exact class
 * given. Field accessors throw lookup and access errors to the caller, except
 * setFieldValueByFieldName and getFieldByName, which log them. The method-call helpers catch every
 * failure, log it, and return null.
 */
package com.xiaomi.mirror.utils;

import com.xiaomi.mirror.Logs;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {
    public static final String TAG = "ReflectUtil";

    /**
     * Resolves a public field, which may be inherited, through the runtime class of obj. A
     * non-public field therefore throws NoSuchFieldException here.
     */
    public static void setObjectField(Object obj, String fieldName, Object fieldVal) throws
            IllegalAccessException, NoSuchFieldException {
        Field field = obj.getClass().getField(fieldName);
        field.setAccessible(true);
        field.set(obj, fieldVal);
    }


    /**
     * Looks the field up on clazz instead of obj's runtime class. This reaches private fields
     * declared in a superclass, and setAccessible is what permits writing them.
     */
    public static void setObjectField(Object obj, Class<?> clazz, String fieldName, Object fieldValue) throws
            IllegalAccessException, NoSuchFieldException {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(obj, fieldValue);
    }

    /**
     * The argument order differs from setObjectField: the name comes first. Any failure, including
     * a missing field or a null object, is only logged.
     */
    public static void setFieldValueByFieldName(String fieldName, Object object, Object value) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(object, value);
        } catch (Exception e) {
            Logs.e(TAG, e.toString());
        }
    }

    /**
     * Passing null as the target in set works only because the field is static.
     */
    public static void setStaticObjectField(Class<?> clazz, String fieldName, Object fieldVal) throws
            IllegalAccessException, NoSuchFieldException {
        Field field = clazz.getField(fieldName);
        field.setAccessible(true);
        field.set(null, fieldVal);
    }

    /**
     * Returns null when the public field cannot be found, so callers must check the result.
     */
    public static Field getFieldByName(Class<?> clazz, String fieldName) {
        Field field = null;
        try {
            field = clazz.getField(fieldName);
        } catch (Exception e) {
            Logs.e(TAG, "error:" + e.getMessage());
        }
        return field;
    }

    /**
     * 获取对象的属性值
     */
    @SuppressWarnings("unchecked")
    public static <T> T getObjectField(Object obj, String fieldName, Class<T> type) throws IllegalAccessException,
            NoSuchFieldException {
        Field field = obj.getClass().getField(fieldName);
        field.setAccessible(true);
        return (T) field.get(obj);
    }

    public static Object getObjectField(Object obj, String fieldName) throws IllegalAccessException,
            NoSuchFieldException {
        Field field = obj.getClass().getField(fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    /**
     * 获取类的静态属性
     */
    @SuppressWarnings("unchecked")
    public static <T> T getStaticObjectField(Class<?> clazz, String fieldName, Class<T> type) throws
            IllegalAccessException, NoSuchFieldException {
        Field field = clazz.getField(fieldName);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    public static Object getStaticObjectField(Class<?> clazz, String fieldName) throws
            IllegalAccessException, NoSuchFieldException {
        Field field = clazz.getField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * 反射调用对象的方法
     */
    public static <T> T callObjectMethod(Object obj, Class<T> resultType, String methodName,
                                         Class<?>[] parameterTypes, Object... args) {
        if (obj == null) {
            return null;
        }
        try {
            return (T) callObjectMethod(obj, methodName, obj.getClass(), parameterTypes, args);
        } catch (Exception e) {
            Logs.e(TAG, "Failed to call method:" + methodName, e);
            return null;
        }
    }

    public static Object callObjectMethod(Object obj, String methodName, Class<?>[] parameterTypes, Object... args) {
        if (obj == null) {
            return null;
        }
        try {
            return callObjectMethod(obj, methodName, obj.getClass(), parameterTypes, args);
        } catch (Exception e) {
            Logs.e(TAG, "Failed to call method:" + methodName, e);
            return null;
        }
    }

    /**
     * 反射调用指定类的静态方法
     */
    public static <T> T callStaticObjectMethod(Class<?> clazz, Class<T> resultType, String methodName, Class<?>[] parameterTypes, Object... args) {
        if (clazz == null) {
            return null;
        }
        try {
            Method method = clazz.getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return (T) method.invoke(null, args);
        } catch (Exception e) {
            Logs.e(TAG, "Failed to call static method:" + methodName, e);
            return null;
        }
    }

    public static Object callStaticObjectMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object... args) {
        if (clazz == null) {
            return null;
        }
        try {
            Method method = clazz.getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Exception e) {
            Logs.e(TAG, "Failed to call static method:" + methodName, e);
            return null;
        }
    }

    /**
     * clazz decides which public method gets resolved. It can be a supertype or interface of obj's
     * class, and obj must be an instance of it or invoke fails and null is returned.
     */
    public static Object callObjectMethod(Object obj, String methodName, Class<?> clazz, Class<?>[] parameterTypes, Object... args) {
        try {
            if (obj == null) {
                return null;
            }
            Method method = clazz.getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(obj, args);
        } catch (Exception e) {
            Logs.e(TAG, "Failed to call method:" + methodName, e);
        }
        return null;
    }
}
