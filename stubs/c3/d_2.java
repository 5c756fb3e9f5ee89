// Stand-in for the task library's completion listener (obfuscated c3.d_2).
package c3;

public interface d_2<TResult>
{
    void a(i_2<TResult> task);
}
