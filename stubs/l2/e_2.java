// Stand-in for Play Games' server-side access result (obfuscated l2.e_2): g = the server auth code.
package l2;

public class e_2
{
    public final String code;

    public e_2(String code)
    {
        this.code = code;
    }

    public String g()
    {
        return code;
    }
}
