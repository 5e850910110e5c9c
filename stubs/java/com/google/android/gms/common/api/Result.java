// Stand-in for com.google.android.gms.common.api.Result (Play services): an answer that carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
