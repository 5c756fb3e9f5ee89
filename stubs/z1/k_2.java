// Stand-in for Play services' optional pending result (obfuscated z1.k_2): wraps the pending result `a`.
package z1;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BasePendingResult;

public class k_2<R extends Result>
{
    public final BasePendingResult<R> a;

    public k_2(BasePendingResult<R> result)
    {
        a = result;
    }
}
