// Stand-in for the client library's argument preconditions (obfuscated e.b_2).
package e;

public final class b_2
{
    public static void b(boolean expression)
    {
        if (!expression)
            throw new IllegalArgumentException();
    }
}
