// Stand-in for Play Games' games client (obfuscated x2.c_2): a Games API bound to the Games options' account.
package x2;

import android.app.Activity;

public class c_2 extends com.google.android.gms.common.api.b_2<l2.c_2.a_2>
{
    public c_2(Activity activity, l2.c_2.a_2 options)
    {
        super(activity, options);
    }
}
