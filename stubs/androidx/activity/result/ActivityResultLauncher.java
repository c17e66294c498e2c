// Stand-in for AndroidX's ActivityResultLauncher (androidx.activity, served only as an AAR):
// launch starts the registered contract's intent for a result.
package androidx.activity.result;

public interface ActivityResultLauncher<I> {
    void launch(I input);
}
