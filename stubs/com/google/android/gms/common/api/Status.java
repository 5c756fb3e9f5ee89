// Stand-in for Play services' Status: a call's status code (0 = success; 4 = sign-in required).
package com.google.android.gms.common.api;

/**
 * Keeps only a code and a message, whereas Play services' Status also carries a resolution
 * PendingIntent.
 */
public final class Status implements Result
{
    public static final Status i = new Status(0, null);

    public final int code;
    public final String message;

    public Status(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess()
    {
        return code <= 0;
    }

    @Override
    public Status getStatus()
    {
        return this;
    }

    @Override
    public String toString()
    {
        return "Status{code=" + code + (message == null ? "" : ", message=" + message) + "}";
    }
}
