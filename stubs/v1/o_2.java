// Stand-in for Play services' sign-in storage (obfuscated v1.o_2).
package v1;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

// The app's one saved account `b` and the options `c` it signed in with. It starts empty for each app: the sign-in
// screen (or a test in its place) saves an account.
public class o_2
{
    private static o_2 instance;

    public final Context context;
    /**
     * Held in memory only, so lost with the process; the library keeps it in shared preferences.
     */
    public GoogleSignInAccount b;
    public GoogleSignInOptions c;

    private o_2(Context context)
    {
        this.context = context;
    }

    public static synchronized o_2 a(Context context)
    {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new o_2(app);
        return instance;
    }

    public synchronized void save(GoogleSignInAccount account, GoogleSignInOptions options)
    {
        b = account;
        c = options;
    }

    public synchronized void clear()
    {
        b = null;
        c = null;
    }
}
