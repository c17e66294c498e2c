// Stand-in for AndroidX's ViewCompat (androidx.core, served only as an AAR): window insets calls
// handed on to the framework's View.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {

    private ViewCompat() {}

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(
            (target, insets) -> listener.onApplyWindowInsets(target, new WindowInsetsCompat(insets)).insets
        );
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
