// Stand-in for androidx.core's NotificationCompat.BigTextStyle (obfuscated v.g_2): hands on to it; d sets the big text.
package v;

import androidx.core.app.NotificationCompat;

public class g_2 extends NotificationCompat.BigTextStyle
{
    public g_2 d(CharSequence text)
    {
        bigText(text);
        return this;
    }
}
