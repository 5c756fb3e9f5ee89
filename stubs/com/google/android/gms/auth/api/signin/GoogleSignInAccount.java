// Stand-in for Play services' GoogleSignInAccount: a signed-in account, its granted scopes and server auth code.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount
{
    public final String g;
    public final String serverAuthCode;
    public final Set<Scope> grantedScopes;
    public final long expiresAt;

    public GoogleSignInAccount(String email, String serverAuthCode, Set<Scope> grantedScopes, long expiresAt)
    {
        this.g = email;
        this.serverAuthCode = serverAuthCode;
        this.grantedScopes = new HashSet<>(grantedScopes);
        this.expiresAt = expiresAt;
    }

    public Account getAccount()
    {
        return g == null ? null : new Account(g, "com.google");
    }

    public boolean isExpired()
    {
        // The account expires exactly at expiresAt, while Play services' account counts as expired
        // five minutes before its expiry time.
        return System.currentTimeMillis() >= expiresAt;
    }

    public boolean f0()
    {
        return isExpired();
    }

    public String v()
    {
        return serverAuthCode;
    }

    public Set<Scope> d0()
    {
        return new HashSet<>(grantedScopes);
    }
}
