// Stand-in for Play services' ready-made pending result (obfuscated y1.j_2): completed by the caller with g.
package y1;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.c_2;
import com.google.android.gms.common.api.internal.BasePendingResult;

public class j_2<R extends Result> extends BasePendingResult<R>
{
    public j_2(c_2 client)
    {
        super(client);
    }
}
