// Stand-in for Play services' GoogleApi (obfuscated b_2): an API with options `O`; c runs a task call against it.
package com.google.android.gms.common.api;

import android.content.Context;

public class b_2<O>
{
    public final Context context;
    public final O options;

    public b_2(Context context, O options)
    {
        this.context = context;
        this.options = options;
    }

    @SuppressWarnings("unchecked")
    public <A, TResult> c3.i_2<TResult> c(int method, z1.n_2<A, TResult> call)
    {
        c3.j_2<TResult> source = new c3.j_2<>();
        // The call is handed to call.b at once on the calling thread, and method is ignored; Play
        // services' GoogleApi queues the call to run after connecting.
        call.b((A) this, source);
        return source.a;
    }
}
