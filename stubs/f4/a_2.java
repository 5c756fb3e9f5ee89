// Compile-only stand-in for the Firebase event type (obfuscated f4.a_2).
package f4;

public class a_2
{
}
