/*
 * Holds one ImageDescriptor, fixed at construction, in a public final field.
 */
package wrapper;

import image.ImageDescriptor;

public class ValueWrapper {

    public final ImageDescriptor value;

    public ValueWrapper(ImageDescriptor imageDescriptor) {
        this.value = imageDescriptor;
    }

}
