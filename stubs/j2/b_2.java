// Stand-in for the Drive library's scope holder (obfuscated j2.b_2): `a` is the Drive file scope.
package j2;

import com.google.android.gms.common.api.Scope;

public class b_2
{
    public static final Scope a = new Scope("https://www.googleapis.com/auth/drive.file");
}
