// Stand-in for the task library's success listener (obfuscated c3.f_2).
package c3;

public interface f_2<TResult>
{
    void d(TResult result);
}
