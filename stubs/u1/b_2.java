// Stand-in for Play services' GoogleSignInResult (obfuscated u1.b_2): the account a sign-in gave, and its status.
package u1;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class b_2 implements Result
{
    public final GoogleSignInAccount account;
    public final Status status;

    public b_2(GoogleSignInAccount account, Status status)
    {
        this.account = account;
        this.status = status;
    }

    @Override
    public Status getStatus()
    {
        return status;
    }
}
