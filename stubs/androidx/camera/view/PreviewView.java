// Stand-in for CameraX's PreviewView (androidx.camera.view, served only as an AAR): a plain black
// view, since the stand-in camera draws no preview.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.camera.core.Preview;

public final class PreviewView extends View {

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

    public PreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setImplementationMode(ImplementationMode implementationMode) {}

    public void setScaleType(ScaleType scaleType) {}

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public enum ImplementationMode { PERFORMANCE }

    public enum ScaleType { FILL_CENTER }
}
