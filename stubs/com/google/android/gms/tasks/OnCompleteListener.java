// Stand-in for Play services' OnCompleteListener (com.google.android.gms.tasks, served only as an AAR).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
