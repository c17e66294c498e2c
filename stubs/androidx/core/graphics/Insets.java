// Stand-in for AndroidX's Insets (androidx.core, served only as an AAR): the framework's insets
// as the four fields the scanner reads.
package androidx.core.graphics;

public final class Insets {

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Insets(android.graphics.Insets insets) {
        left = insets.left;
        top = insets.top;
        right = insets.right;
        bottom = insets.bottom;
    }
}
