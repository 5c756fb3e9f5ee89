// Stand-in for Play services' GoogleApiClient (obfuscated c_2): runs the calls queued on it.
package com.google.android.gms.common.api;

import android.content.Context;

public class c_2
{
    public final Context context;
    public boolean connected;

    public c_2(Context context)
    {
        this.context = context;
    }

    public void connect()
    {
        connected = true;
    }

    public <R extends Result, T extends com.google.android.gms.common.api.internal.b_2<R>> T a(T call)
    {
        // The call runs at once on the calling thread, connected or not; Play services' client
        // queues calls until it is connected.
        call.run();
        return call;
    }
}
