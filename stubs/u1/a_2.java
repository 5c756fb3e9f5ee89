// Stand-in for Play services' GoogleSignInClient (obfuscated u1.a_2).
package u1;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.c_2;

// The options `d` a sign-in asks for, the sign-in screen's intent (d), its kind of sign-in implementation (f) and a
// reconnect (e).
public class a_2
{
    // The sign-in screen's action and the extra that carries the requested scopes.
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_ACCOUNT = "account";

    // 1: sign-in runs in Play services (silent sign-in may ask it); 3: no silent sign-in is possible.
    public static final int IMPLEMENTATION_PLAY_SERVICES = 1;

    public static final g_2 k = new g_2();

    public final Context a;
    public final GoogleSignInOptions d;
    public final c_2 h;

    public a_2(Context context, GoogleSignInOptions options)
    {
        a = context;
        d = options;
        h = new c_2(context);
    }

    public int f()
    {
        // Always 1 here; the library decides by Play services' availability on the device.
        return IMPLEMENTATION_PLAY_SERVICES;
    }

    public Intent d()
    {
        String[] scopes = new String[d.scopes.size()];
        for (int i = 0; i < scopes.length; i++)
            scopes[i] = d.scopes.get(i).toString();
        // The library's intent carries the options as one parcelable configuration, not these
        // extras.
        Intent intent = new Intent(ACTION_SIGN_IN).setPackage(a.getPackageName());
        intent.putExtra(EXTRA_SCOPES, scopes);
        if (d.f != null)
            intent.putExtra(EXTRA_ACCOUNT, d.f.name);
        return intent;
    }

    public void e()
    {
        h.connect();
    }
}
