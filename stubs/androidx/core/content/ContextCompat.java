// Stand-in for AndroidX's ContextCompat (androidx.core, served only as an AAR): the two calls the
// scanner makes, handed on to the framework's Context.
package androidx.core.content;

import android.content.Context;

import java.util.concurrent.Executor;

public final class ContextCompat {

    private ContextCompat() {}

    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
