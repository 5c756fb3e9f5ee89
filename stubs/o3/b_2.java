// Stand-in for the HTTP client's JSON factory type (obfuscated o3.b_2).
package o3;

public abstract class b_2
{
}
