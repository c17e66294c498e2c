// Stand-in for AndroidX's WindowInsetsCompat (androidx.core, served only as an AAR): wraps the
// framework's WindowInsets.
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {

    final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public Insets getInsets(int typeMask) {
        return new Insets(insets.getInsets(typeMask));
    }

    public static final class Type {
        private Type() {}

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }
    }
}
