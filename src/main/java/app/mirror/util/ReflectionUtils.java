/*
 * Wrappers around Java reflection that call methods, read and write fields, and create instances
 * by name. Most catch any exception, log it through MirrorLogger and return null, so null means
 * either failure or a real null or void result; the get...FieldValue variants that declare checked
 * exceptions throw them to the caller instead. getMethod and getField find only public members,
 * inherited ones included, while getFieldValue's fallback and setDeclaredField use members
 * declared in the object's own class.
 */
package app.mirror.util;

import com.xiaomi.mirror.MirrorLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class ReflectionUtils {
    /**
     * Looks the method up on object.getClass() through invokeMethodWithClass, which already
     * catches and logs failures and returns null.
     */
    public static Object invokeMethod(Object object, Class hostClass, String methodName, Class[] paramTypes, Object... params) {
        if (object == null) {
            return null;
        }
        Object result = null;
        try {
            result = invokeMethodWithClass(object, methodName, object.getClass(), paramTypes, params);
        } catch (Exception e) {
            MirrorLogger.error2("ReflectUtil", "Failed to call method:" + methodName, e);
        }
        return result;
    }

    /**
     * Finds a public method of hostClass by name and exact parameter types and invokes it on
     * object; setAccessible lets a public method of a non-public class be called.
     */
    public static Object invokeMethodWithClass(Object object, String methodName, Class hostClass, Class[] paramTypes, Object... params) {
        if (object == null) {
            return null;
        }
        Object result = null;
        try {
            Method method = hostClass.getMethod(methodName, paramTypes);
            method.setAccessible(true);
            result = method.invoke(object, params);
        } catch (Exception e) {
            MirrorLogger.error2("ReflectUtil", "Failed to call method:" + methodName, e);
        }
        return result;
    }

    /** Like invokeMethodOnObject; returnType names what the caller casts the result to. */
    public static Object invokeTypedMethod(Object object, Class returnType, String methodName, Class[] paramTypes, Object... params) {
        return invokeMethodOnObject(object, methodName, paramTypes, params);
    }

    public static Object invokeMethodOnObject(Object object, String methodName, Class[] paramTypes, Object... params) {
        if (object == null) {
            return null;
        }
        Object result = null;
        try {
            result = invokeMethodWithClass(object, methodName, object.getClass(), paramTypes, params);
        } catch (Exception e) {
            MirrorLogger.error2("ReflectUtil", "Failed to call method:" + methodName, e);
        }
        return result;
    }

    /**
     * Invokes a public static method of serviceClazz with a null receiver; failures are logged and
     * give null.
     */
    public static Object invokeStaticMethodWithClass(Class serviceClazz, Class hostClass, String methodName, Class[] paramTypes, Object... params) {
        if (serviceClazz == null) {
            return null;
        }
        Object result = null;
        try {
            Method method = serviceClazz.getMethod(methodName, paramTypes);
            method.setAccessible(true);
            result = method.invoke(null, params);
        } catch (Exception e) {
            MirrorLogger.error2("ReflectUtil", "Failed to call static method:" + methodName, e);
        }
        return result;
    }

    public static Object invokeStaticMethod(Class serviceClazz, String methodName, Class[] paramTypes, Object... params) {
        if (serviceClazz == null) {
            return null;
        }
        Object result = null;
        try {
            Method method = serviceClazz.getMethod(methodName, paramTypes);
            method.setAccessible(true);
            result = method.invoke(null, params);
        } catch (Exception e) {
            MirrorLogger.error2("ReflectUtil", "Failed to call static method:" + methodName, e);
        }
        return result;
    }

    /**
     * Class.forName loads and initializes the class with the caller's class loader; a class that
     * cannot be found is logged and gives null.
     */
    public static Class loadClass(String className) {
        try {
            Class<?> cls = Class.forName(className);
            return cls;
        } catch (Exception e) {
            MirrorLogger.error3("ReflectUtil", "error:" + e.getMessage());
            return null;
        }
    }

    public static Field getPublicField(Class cls, String fieldName) {
        try {
            return cls.getField(fieldName);
        } catch (Exception e) {
            MirrorLogger.error3("ReflectUtil", "error:" + e.getMessage());
            return null;
        }
    }

    /**
     * Tries a public field first, inherited ones included, then falls back to a field declared in
     * object's own class at any access level, logging each failure. A private field of that class
     * is found on the second try, but a private field of a superclass is not. A null object makes
     * both tries throw and yields null.
     */
    public static Object getFieldValue(Object object, String fieldName) {
        Object result;
        try {
            Field field = object.getClass().getField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            MirrorLogger.error3("ReflectUtil", e.toString());
            try {
                Field declaredField = object.getClass().getDeclaredField(fieldName);
                declaredField.setAccessible(true);
                result = declaredField.get(object);
            } catch (Exception e2) {
                MirrorLogger.error3("ReflectUtil", e2.toString());
                return null;
            }
        }
        return result;
    }

    public static Object getPublicFieldValue(Object object, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Field publicField = object.getClass().getField(fieldName);
        publicField.setAccessible(true);
        return publicField.get(object);
    }

    public static Object getPublicFieldValueTyped(Object object, String fieldName, Class fieldType) throws IllegalAccessException, NoSuchFieldException {
        Field publicField = object.getClass().getField(fieldName);
        publicField.setAccessible(true);
        return publicField.get(object);
    }

    /**
     * get(null) works only for a static field; an instance field throws NullPointerException here.
     */
    public static Object getStaticFieldValue(Class<?> clazz, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Field publicField = clazz.getField(fieldName);
        publicField.setAccessible(true);
        return publicField.get(null);
    }

    public static Object getStaticFieldValueTyped(Class<?> clazz, String fieldName, Class fieldType) throws IllegalAccessException, NoSuchFieldException {
        Field publicField = clazz.getField(fieldName);
        publicField.setAccessible(true);
        return publicField.get(null);
    }

    /**
     * Needs a public no-argument constructor; anything else is logged and gives null.
     */
    public static Object createInstance(Class clazz) {
        try {
            return clazz.getConstructor(new Class[0]).newInstance(new Object[0]);
        } catch (Exception e) {
            MirrorLogger.error3("ReflectUtil", "error:" + e.getMessage());
            return null;
        }
    }

    /**
     * Sets a field declared in object's own class at any access level; superclass fields are not
     * found, and failures are only logged.
     */
    public static void setDeclaredField(String fieldName, Object object, Object value) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(object, value);
        } catch (Exception e) {
            MirrorLogger.error3("ReflectUtil", e.toString());
        }
    }
}
