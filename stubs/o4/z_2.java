// Stand-in for Firebase's RemoteMessage (obfuscated o4.z_2): the message's data bundle `d`, its cached data
// map `e_3` and its cached notification part `f` (a_2: title `a`, body `b`).
package o4;

import android.os.Bundle;

import java.util.Map;

public class z_2
{
    public final Bundle d;
    public Map<String, String> e_3;
    public a_2 f;

    public z_2(Bundle data)
    {
        d = data;
    }

    public static class a_2
    {
        public final String a;
        public final String b;

        public a_2(x_2 params, Object unused)
        {
            a = params.getString("gcm.n.title");
            b = params.getString("gcm.n.body");
        }
    }
}
