/** Stand-in for play-services-tasks, whose served versions fail at run time on basement 8.4.0: only the members this app calls. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
