// Stand-in for AndroidX's ComponentActivity (androidx.activity), which is served only as an AAR:
// just the activity-result registry the scanner uses, handed on to android.app.Activity's own
// startActivityForResult and onActivityResult.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class ComponentActivity extends Activity {

    private final List<BiConsumer<Integer, Intent>> resultHandlers = new ArrayList<>();

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
        ActivityResultContract<I, O> contract,
        ActivityResultCallback<O> callback
    ) {
        int requestCode = resultHandlers.size();
        resultHandlers.add((resultCode, data) -> callback.onActivityResult(contract.parseResult(resultCode, data)));
        // An ActivityNotFoundException from starting the intent reaches the caller of launch.
        return input -> startActivityForResult(contract.createIntent(this, input), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >= 0 && requestCode < resultHandlers.size()) {
            resultHandlers.get(requestCode).accept(resultCode, data);
        }
    }
}
