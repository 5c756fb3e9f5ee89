// Stand-in for Firebase messaging's token job (obfuscated w1.l_2): gets the token and completes the task source with it.
package w1;

import c3.j_2;

import com.google.firebase.messaging.FirebaseMessaging;

public class l_2 implements Runnable
{
    private final FirebaseMessaging messaging;
    private final j_2<String> source;

    public l_2(FirebaseMessaging messaging, j_2<String> source)
    {
        this.messaging = messaging;
        this.source = source;
    }

    @Override
    public void run()
    {
        try
        {
            source.b(messaging.blockingGetToken());
        }
        catch (Exception e)
        {
            source.c(e);
        }
    }
}
