// Stand-in for Play Games' Games entry point (obfuscated l2.c_2).
package l2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

// The Games scope `a` and the Games options a_2, built by a_2.a_3 for the signed-in account `j`.
public class c_2
{
    public static final Scope a = new Scope("https://www.googleapis.com/auth/games");

    public static final class a_2
    {
        public final GoogleSignInAccount j;
        public final int e;

        a_2(GoogleSignInAccount account, int flags)
        {
            j = account;
            e = flags;
        }

        public static final class a_3
        {
            public GoogleSignInAccount j;
            public int e;

            // The two arguments are the library's own (the code passes null for both); the stand-in keeps none.
            public a_3(Object first, Object second)
            {
            }

            public a_2 a()
            {
                return new a_2(j, e);
            }
        }
    }
}
