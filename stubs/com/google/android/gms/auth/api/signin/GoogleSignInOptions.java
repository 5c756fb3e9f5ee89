// Stand-in for Play services' GoogleSignInOptions: what a sign-in asks for (scopes, account, flags) and its builder.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions
{
    public static final Scope email = new Scope("email");
    public static final Scope q = new Scope("profile");
    public static final GoogleSignInOptions o = new a_2().c(new Scope("https://www.googleapis.com/auth/games_lite")).a();

    public final ArrayList<Scope> scopes;
    public final Account f;
    public final boolean g;
    public final boolean h;
    public final String j;

    public GoogleSignInOptions(Set<Scope> scopes, Account account, boolean idTokenRequested, boolean forceCodeForRefreshToken, String serverClientId)
    {
        this.scopes = new ArrayList<>(scopes);
        this.f = account;
        this.g = idTokenRequested;
        this.h = forceCodeForRefreshToken;
        this.j = serverClientId;
    }

    public ArrayList<Scope> d0()
    {
        return new ArrayList<>(scopes);
    }

    public static final class a_2
    {
        public Set<Scope> a = new HashSet<>();
        public Account f;
        public boolean g;
        public boolean h;
        public String j;

        public a_2()
        {
        }

        public a_2(GoogleSignInOptions options)
        {
            a.addAll(options.scopes);
            f = options.f;
            g = options.g;
            h = options.h;
            j = options.j;
        }

        // Asks for the account's email address.
        public a_2 b()
        {
            a.add(email);
            return this;
        }

        public a_2 c(Scope scope, Scope... scopes)
        {
            a.add(scope);
            a.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions a()
        {
            // The scopes are built exactly as they were added; Play services' builder also adds
            // the openid scope when an ID token is requested, and drops games_lite when the full
            // games scope is present.
            return new GoogleSignInOptions(Collections.unmodifiableSet(a), f, g, h, j);
        }
    }
}
