// Stand-in for Play Games' remote-call wrapper (obfuscated q4.c_2): hands the call on to the wrapped remote call.
package q4;

public class c_2<A, TResult> implements z1.l_2<A, TResult>
{
    public final z1.l_2<A, TResult> call;

    public c_2(z1.l_2<A, TResult> call)
    {
        this.call = call;
    }

    @Override
    public void a(A api, c3.j_2<TResult> source)
    {
        call.a(api, source);
    }
}
