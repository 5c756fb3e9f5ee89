// Compile-only stand-in for the Firebase component runtime's "not yet provided" marker (obfuscated z3.t_2).
package z3;

public class t_2
{
    public static final Object a = new Object();
}
