// Stand-in for androidx.core's NotificationManagerCompat (obfuscated v.l_2): hands on to it; a posts a notification.
package v;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class l_2
{
    private final NotificationManagerCompat manager;

    public l_2(Context context)
    {
        manager = NotificationManagerCompat.from(context);
    }

    public void a(int id, Notification notification)
    {
        manager.notify(id, notification);
    }
}
