// Compile-only stand-in for the Firebase component runtime's pending handler (obfuscated o1.j_2).
package o1;

public class j_2
{
}
