// Compile-only stand-in for the Firebase component runtime's provider (obfuscated i4.a_2).
package i4;

public interface a_2
{
    Object get();
}
