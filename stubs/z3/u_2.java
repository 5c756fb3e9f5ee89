// Compile-only stand-in for the Firebase component runtime's deferred provider holder (obfuscated z3.u_2).
package z3;

public class u_2
{
    public o1.j_2 a;
    public Object b = t_2.a;
}
