// Stand-in for Play services' pending-result-to-task bridge (obfuscated b2.c0_2).
package b2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

// When the pending result is done, completes the task source with the converted result, or with the mapped exception
// if its status failed.
public class c0_2 implements BasePendingResult.StatusListener
{
    public final z1.k_2<?> pending;
    public final c3.j_2<GoogleSignInAccount> source;
    public final u1.g_2 converter;
    public final x3.a_2 mapper;

    public c0_2(z1.k_2<?> pending, c3.j_2<GoogleSignInAccount> source, u1.g_2 converter, x3.a_2 mapper)
    {
        this.pending = pending;
        this.source = source;
        this.converter = converter;
        this.mapper = mapper;
    }

    @Override
    public void a(Status status)
    {
        if (status.isSuccess())
            source.b(converter.a(pending.a.result()));
        else
            source.c(mapper.a(status));
    }
}
