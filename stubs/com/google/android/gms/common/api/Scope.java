// Stand-in for Play services' Scope: an OAuth scope, equal by its URI.
package com.google.android.gms.common.api;

public final class Scope
{
    public final String a;

    public Scope(String uri)
    {
        // The URI is not checked for being non-empty here, a check that Play services' Scope makes
        // in its constructor.
        a = uri;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Scope && a.equals(((Scope) other).a);
    }

    @Override
    public int hashCode()
    {
        return a.hashCode();
    }

    @Override
    public String toString()
    {
        return a;
    }
}
