// Stand-in for AndroidX's ActivityResultCallback (androidx.activity, served only as an AAR):
// receives the contract's parsed result.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
