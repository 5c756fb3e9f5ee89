// Stand-in for Play services' silent sign-in call (obfuscated v1.i_2).
package v1;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c_2;

import java.util.HashSet;

// Play services signs in silently when the app's stored account has not expired and was already granted every scope
// asked for; else sign-in is required (4).
public class i_2 extends com.google.android.gms.common.api.internal.b_2<u1.b_2>
{
    public final Context context;
    public final GoogleSignInOptions options;

    public i_2(c_2 client, Context context, GoogleSignInOptions options)
    {
        super(client);
        this.context = context;
        this.options = options;
    }

    @Override
    public void run()
    {
        o_2 store = o_2.a(context);
        GoogleSignInAccount account;
        synchronized (store)
        {
            account = store.b;
            // Only the stored account is checked; unlike the library, an expired account is never
            // renewed from the server.
            if (account != null && !account.f0() && account.d0().containsAll(new HashSet<>(options.d0()))
                    && (options.f == null || options.f.equals(account.getAccount())))
                store.save(account, options);
            else
                account = null;
        }
        g(account != null ? new u1.b_2(account, Status.i) : new u1.b_2(null, new Status(4, "Sign-in required")));
    }
}
