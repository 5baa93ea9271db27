/*
 * Holds a single MediaController, fixed at construction in a public final field.
 */
package mediaview;

public final class MediaContentHolder {
    public final MediaController controller;

    public MediaContentHolder(MediaController mediaController) {
        this.controller = mediaController;
    }
}
