// Stand-in for androidx.core's NotificationCompat.Builder (obfuscated v.h_2): hands on to it. The small icon is
// set through s.icon and the priority through j; a (build) passes both on.
package v;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

public class h_2 extends NotificationCompat.Builder
{
    public final Notification s = new Notification();
    public int j;

    public h_2(Context context, String channelId)
    {
        super(context, channelId);
    }

    public Notification a()
    {
        setSmallIcon(s.icon);
        setPriority(j);
        return build();
    }

    public h_2 c(boolean autoCancel)
    {
        setAutoCancel(autoCancel);
        return this;
    }

    public h_2 d(CharSequence text)
    {
        setContentText(text);
        return this;
    }

    public h_2 e(CharSequence title)
    {
        setContentTitle(title);
        return this;
    }

    public h_2 f(Bitmap icon)
    {
        setLargeIcon(icon);
        return this;
    }

    public h_2 g(NotificationCompat.Style style)
    {
        setStyle(style);
        return this;
    }
}
