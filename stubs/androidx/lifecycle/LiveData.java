// Stand-in for AndroidX's LiveData (androidx.lifecycle, served only as an AAR): a holder of the
// value the stand-in camera reports; the scanner only reads it.
package androidx.lifecycle;

public class LiveData<T> {

    private final T value;

    public LiveData(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
