// Stand-in for the task library's continuation (obfuscated c3.a_2).
package c3;

public interface a_2<TResult, TContinuationResult>
{
    TContinuationResult c(i_2<TResult> task) throws Exception;
}
