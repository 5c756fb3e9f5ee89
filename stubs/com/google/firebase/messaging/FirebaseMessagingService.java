// Stand-in for Firebase's messaging service: a message intent started on it reaches c (message received).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import o4.z_2;

public abstract class FirebaseMessagingService extends Service
{
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only message intents are handled; Firebase's service also passes new-token intents on to
        // its token callback, which nothing here calls.
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction()))
        {
            Bundle data = intent.getExtras();
            c(new z_2(data != null ? data : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /** A message was received. */
    public void c(z_2 message)
    {
    }

    /** The installation has a new token. */
    public void d(String token)
    {
    }
}
