// Stand-in for Play services' sign-in result converter (obfuscated u1.g_2): a sign-in result to its account.
package u1;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Result;

public class g_2
{
    public GoogleSignInAccount a(Result result)
    {
        return ((b_2) result).account;
    }
}
