// Stand-in for Firebase's NotificationParams (obfuscated o4.x_2): the "gcm.n." keys of a message's data bundle;
// l tells whether the message has a notification part ("gcm.n.e" is "1").
package o4;

import android.os.Bundle;

public class x_2
{
    private final Bundle data;

    public x_2(Bundle data)
    {
        this.data = data;
    }

    public static boolean l(Bundle data)
    {
        return "1".equals(data.getString("gcm.n.e"));
    }

    public String getString(String key)
    {
        return data.getString(key);
    }
}
