// Compile-only stand-in for the Firebase event handler (obfuscated f4.b_2).
package f4;

public interface b_2
{
    void a(a_2 event);
}
