// Stand-in for Play services' Objects helper (obfuscated b2.l_2): a = equal, nulls included.
package b2;

import java.util.Objects;

public final class l_2
{
    public static boolean a(Object a, Object b)
    {
        return Objects.equals(a, b);
    }
}
