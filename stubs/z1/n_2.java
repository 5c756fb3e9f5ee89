// Stand-in for Play services' TaskApiCall (obfuscated z1.n_2) and its builder a_2 (remote call `a`, built by a()).
package z1;

public class n_2<A, TResult>
{
    public final l_2<A, TResult> call;

    public n_2(l_2<A, TResult> call)
    {
        this.call = call;
    }

    public void b(A api, c3.j_2<TResult> source)
    {
        call.a(api, source);
    }

    public static class a_2<A, TResult>
    {
        public l_2<A, TResult> a;

        public n_2<A, TResult> a()
        {
            // A null a is not rejected here, unlike the library's builder, which fails at build
            // time.
            return new n_2<>(a);
        }
    }
}
