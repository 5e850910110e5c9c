// Stand-in for com.google.android.gms.common.api.ResultCallback (Play services).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
