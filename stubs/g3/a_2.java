// Stand-in for the Google account OAuth2 credential (obfuscated g3.a_2): its scope and the chosen account name `c`.
package g3;

import android.content.Context;

public class a_2
{
    public final Context context;
    public final String scope;
    public String c;

    public a_2(Context context, String scope)
    {
        this.context = context;
        this.scope = scope;
    }
}
