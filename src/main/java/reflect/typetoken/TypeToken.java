/*
 * Holds a canonical reflective Type together with its raw class and a hash cached at construction,
 * so that types can be compared and printed. The no-argument constructor reads the type argument
 * from the subclass's generic superclass. The Type constructor canonicalizes the type it is given.
 * equals delegates to TypeUtils.typesEqual, and toString delegates to TypeUtils.typeToString.
 */
package reflect.typetoken;

import reflect.internal.TypeUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

public class TypeToken {
    public final Type type;
    public final Class rawType;
    public final int hash;

    public TypeToken() {
        this.type = captureType();
        this.rawType = TypeUtils.getRawType(type);
        this.hash = type.hashCode();
    }

    public TypeToken(Type type) {
        // A null type throws NullPointerException before any work is done.
        Objects.requireNonNull(type);
        this.type = TypeUtils.canonicalize(type);
        this.rawType = TypeUtils.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    public static TypeToken ofClass(Class arg) {
        return new TypeToken(arg);
    }

    public static TypeToken ofType(Type type) {
        return new TypeToken(type);
    }

    public final Class getRawType() {
        return rawType;
    }

    public final Type getType() {
        return type;
    }

    /**
     * Only a subclass whose generic superclass is TypeToken with a type argument succeeds; it
     * returns the first argument, canonicalized. A raw direct subclass throws the type-argument
     * message. Any other superclass, including Object when TypeToken itself is instantiated,
     * throws the direct-subclass message.
     */
    public final Type captureType() {
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            ParameterizedType type = (ParameterizedType) superclass;
            if (type.getRawType() == TypeToken.class) {
                return TypeUtils.canonicalize(type.getActualTypeArguments()[0]);
            }
        } else if (superclass == TypeToken.class) {
            throw new IllegalStateException(
                    "TypeToken must be created with a type argument: new TypeToken<...>() {}; "
                            + "When using code shrinkers (ProGuard, R8, ...) make sure that generic signatures are preserved.");
        }
        throw new IllegalStateException("Must only create direct subclasses of TypeToken");
    }


    @Override
    public final boolean equals(Object o) {
        return o instanceof TypeToken
                && TypeUtils.typesEqual(type, ((TypeToken) o).type);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return TypeUtils.typeToString(type);
    }
}
