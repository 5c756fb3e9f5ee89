// Stand-in for the HTTP client's network transport (obfuscated m3.e_2); the Drive stand-in makes no network calls.
package m3;

public class e_2
{
    public e_2()
    {
    }
}
