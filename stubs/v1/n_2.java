// Stand-in for Play services' sign-in logger holder (obfuscated v1.n_2).
package v1;

public class n_2
{
    public static final w1.r_2 a = new w1.r_2("GoogleSignInCommon");
}
