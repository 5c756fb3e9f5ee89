// Compile-only stand-in for a component-runtime class of the Firebase libraries (obfuscated z3.i_2),
// named by CallbackTask's dependency-injection kinds, which this app never creates.
package z3;

public class i_2
{
    public static int g;
}
