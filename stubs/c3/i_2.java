// Stand-in for the task library's Task type (obfuscated c3.i_2); the framework's
// TaskExecutor.PendingTask is its implementation.
package c3;

import java.util.concurrent.Executor;

/**
 * Declares only a subset of the members that the task library's Task offers.
 */
public abstract class i_2<TResult>
{
    public abstract boolean p();
    public abstract boolean o();
    public abstract boolean n();
    public abstract TResult l();
    public abstract Exception k();
    public abstract i_2<TResult> d(e_2 listener);
    public abstract i_2<TResult> e(Executor executor, e_2 listener);
    public abstract i_2<TResult> f(Executor executor, f_2<? super TResult> listener);
    public abstract i_2<TResult> c(d_2<TResult> listener);
    public abstract <TContinuationResult> i_2<TContinuationResult> i(a_2<TResult, i_2<TContinuationResult>> function);
    public abstract <TContinuationResult> i_2<TContinuationResult> g(a_2<TResult, TContinuationResult> function);
    public abstract <X extends Throwable> TResult m(Class<X> klass) throws X;
}
