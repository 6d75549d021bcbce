/*
 * Adds a name getter to the BitmapBlurUtils and DescriptorElement contracts.
 */
package descriptors;

public interface NamedDescriptor extends BitmapBlurUtils, DescriptorElement {
    String getName();
}
