// Stand-in for AndroidX's OnApplyWindowInsetsListener (androidx.core, served only as an AAR).
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
