// Stand-in for Play services' Result: anything a pending call completes with carries a Status.
package com.google.android.gms.common.api;

public interface Result
{
    Status getStatus();
}
