// Compile-only stand-in for the Firebase component runtime's lazy provider set (obfuscated z3.r_2).
package z3;

import java.util.Set;

public class r_2
{
    public Set a;
    public Set b;
}
