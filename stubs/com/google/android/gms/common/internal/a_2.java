// Stand-in for Play services' Preconditions (obfuscated internal.a_2): g = not null, d = not empty.
package com.google.android.gms.common.internal;

import android.text.TextUtils;

public final class a_2
{
    public static <T> T g(T reference, Object message)
    {
        if (reference == null)
            throw new NullPointerException(String.valueOf(message));
        return reference;
    }

    public static String d(String string)
    {
        if (TextUtils.isEmpty(string))
            throw new IllegalArgumentException("Given String is empty or null");
        return string;
    }
}
