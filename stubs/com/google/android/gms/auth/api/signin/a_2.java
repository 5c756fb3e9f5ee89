// Stand-in for Play services' GoogleSignIn under its obfuscated name (a_2): a = last signed-in account, b = has permissions.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.common.api.Scope;

public final class a_2
{
    public static GoogleSignInAccount a(Context context)
    {
        return GoogleSignIn.getLastSignedInAccount(context);
    }

    public static boolean b(GoogleSignInAccount account, Scope... scopes)
    {
        return GoogleSignIn.hasPermissions(account, scopes);
    }
}
