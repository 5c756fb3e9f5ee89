// Stand-in for Play services' RemoteCall (obfuscated z1.l_2): does a call against the API `A` and completes the source.
package z1;

public interface l_2<A, TResult>
{
    void a(A api, c3.j_2<TResult> source);
}
