// Stand-in for Play services' API call implementation (obfuscated internal.b_2): a pending result that run() completes.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.c_2;

public abstract class b_2<R extends Result> extends BasePendingResult<R>
{
    public b_2(c_2 client)
    {
        super(client);
    }

    public abstract void run();
}
