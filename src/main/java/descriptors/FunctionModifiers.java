/*
 * Declares the boolean queries a function descriptor exposes for its external, infix, inline,
 * operator and suspend modifiers.
 */
package descriptors;

import core.ModifierOwner;

public interface FunctionModifiers
        extends DeclarationDescriptor, ModifierOwner {
    public abstract boolean isExternal();

    public abstract boolean isInfix();

    public abstract boolean isInline();

    public abstract boolean isOperator();

    public abstract boolean isSuspend();
}
