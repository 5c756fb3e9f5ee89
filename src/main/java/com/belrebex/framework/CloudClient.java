package com.belrebex.framework;

import android.content.Context;
import android.content.SharedPreferences;

import validation.KeyedObfuscator;

/**
 * Licence policy: keeps the last answer of the licensing service, obfuscated, and allows access
 * only while that answer is a grant.
 */
public class CloudClient
{
    public static final int LICENSED = 256;
    public static final int RETRY = 291;

    public final SharedPreferences prefs;
    public final KeyedObfuscator obfuscator;

    public CloudClient(Context context, KeyedObfuscator obfuscator)
    {
        this.prefs = context.getSharedPreferences("com.belrebex.framework.CloudClient", Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
    }

    public void processServerResponse(int response)
    {
        prefs.edit().putString("lastResponse", obfuscator.obfuscate(Integer.toString(response), "lastResponse")).apply();
    }

    public boolean allowAccess()
    {
        // Only a stored value that decodes to the text of LICENSED grants access; RETRY or any
        // other stored code denies it.
        return Integer.toString(LICENSED).equals(obfuscator.unobfuscate(prefs.getString("lastResponse", null), "lastResponse"));
    }
}
