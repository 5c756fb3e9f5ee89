// Stand-in for the task library's task source (obfuscated c3.j_2): its task `a` is a
// TaskExecutor.PendingTask that completes when b (result) or c (exception) is called.
package c3;

import com.belrebex.framework.TaskExecutor;

public class j_2<TResult>
{
    public final TaskExecutor.PendingTask<TResult> a = new TaskExecutor.PendingTask<>(new TaskExecutor().executor);

    public void b(TResult result)
    {
        synchronized (a.lock)
        {
            a.result = result;
            a.succeeded = true;
        }
        a.notifyCompletion();
    }

    public void c(Exception exception)
    {
        synchronized (a.lock)
        {
            a.exception = exception;
        }
        a.notifyCompletion();
    }
}
