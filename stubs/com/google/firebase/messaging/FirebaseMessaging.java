// Stand-in for Firebase's FirebaseMessaging: the token store `l`, the instance-id source `b` (none: no
// instance-id library is here) and the executor `h` that token work is queued on.
package com.google.firebase.messaging;

import com.belrebex.framework.TaskExecutor;

import java.util.concurrent.Executor;

import x3.c_2;

public class FirebaseMessaging
{
    public static final a_2 l = new a_2();

    private static FirebaseMessaging instance;

    public final h4.a_2 b = null;
    public final Executor h = new TaskExecutor().executor;

    public static synchronized FirebaseMessaging getInstance(c_2 app)
    {
        // The app argument is ignored, so one instance serves every app, where Firebase keeps one
        // instance for each FirebaseApp.
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    /** The installation's token, read on the calling thread. */
    public String blockingGetToken()
    {
        return l.getToken();
    }
}
