// Stand-in for Play services' GoogleSignIn: reads the saved account from the sign-in storage.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

// signIn/signOut do what the sign-in screen and a sign-out do to that storage.
public final class GoogleSignIn
{
    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        v1.o_2 store = v1.o_2.a(context);
        synchronized (store)
        {
            return store.b;
        }
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes)
    {
        if (account == null)
            return false;
        Set<Scope> wanted = new HashSet<>(Arrays.asList(scopes));
        return account.d0().containsAll(wanted);
    }

    // The user signs in as `email` and grants `scopes`; the options saved with the account ask for those scopes.
    public static GoogleSignInAccount signIn(Context context, String email, String serverAuthCode, Scope... scopes)
    {
        // Play services' GoogleSignIn has no such call; here the account is built directly and
        // expires one hour (3,600,000 ms) from now.
        GoogleSignInOptions options = new GoogleSignInOptions.a_2().c(scopes[0], scopes).a();
        GoogleSignInAccount account = new GoogleSignInAccount(email, serverAuthCode, new HashSet<>(options.d0()), System.currentTimeMillis() + 3600_000L);
        v1.o_2.a(context).save(account, options);
        return account;
    }

    public static void signOut(Context context)
    {
        v1.o_2.a(context).clear();
    }
}
