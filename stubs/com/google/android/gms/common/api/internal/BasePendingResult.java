// Stand-in for Play services' BasePendingResult: a call's result, set once with g; status listeners hear of it.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.c_2;

import java.util.ArrayList;
import java.util.List;

public class BasePendingResult<R extends Result>
{
    public interface StatusListener
    {
        void a(com.google.android.gms.common.api.Status status);
    }

    public final c_2 client;
    private final List<StatusListener> listeners = new ArrayList<>();
    private R result;

    public BasePendingResult(c_2 client)
    {
        this.client = client;
    }

    public final void g(R result)
    {
        List<StatusListener> toNotify;
        synchronized (this)
        {
            // A second result is silently dropped, and the first one stays; Play services'
            // BasePendingResult throws IllegalStateException when results are set twice.
            if (this.result != null)
                return;
            this.result = result;
            toNotify = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (StatusListener listener : toNotify)
            listener.a(result.getStatus());
    }

    public final synchronized R result()
    {
        return result;
    }

    public final void c(StatusListener listener)
    {
        R ready;
        synchronized (this)
        {
            ready = result;
            if (ready == null)
                listeners.add(listener);
        }
        if (ready != null)
            listener.a(ready.getStatus());
    }
}
