// Stand-in for Play Games' remote calls (obfuscated x2.d_2).
package x2;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

// d asks for the server auth code of the client's signed-in account: the code the sign-in issued to that account, or
// a failure (status 4) when it has none.
public class d_2
{
    public static final z1.l_2<c_2, l2.e_2> d = new z1.l_2<c_2, l2.e_2>()
    {
        @Override
        public void a(c_2 api, c3.j_2<l2.e_2> source)
        {
            GoogleSignInAccount account = api.options.j;
            if (account != null && account.v() != null)
                source.b(new l2.e_2(account.v()));
            else
                source.c(new ApiException(new Status(4, "No server auth code for this account")));
        }
    };
}
