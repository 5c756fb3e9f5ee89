// Stand-in for the task library's static helpers (obfuscated c3.l_2): call and whenAll, made as
// the framework's own TaskExecutor.PendingTasks so that continuations accept them.
package c3;

import com.belrebex.framework.TaskExecutor;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class l_2
{
    public static <TResult> i_2<TResult> c(Callable<TResult> callable)
    {
        return d(new TaskExecutor().executor, callable);
    }

    public static <TResult> i_2<TResult> d(Executor executor, final Callable<TResult> callable)
    {
        final j_2<TResult> source = new j_2<>();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    source.b(callable.call());
                }
                catch (Exception e)
                {
                    source.c(e);
                }
            }
        });
        return source.a;
    }

    public static i_2<Void> f(Collection<? extends i_2> tasks)
    {
        final j_2<Void> source = new j_2<>();
        if (tasks == null || tasks.isEmpty())
        {
            source.b(null);
            return source.a;
        }
        final int[] remaining = { tasks.size() };
        final Exception[] failure = { null };
        for (i_2 task : tasks)
        {
            task.c(new d_2()
            {
                @Override
                public void a(i_2 done)
                {
                    boolean last;
                    synchronized (remaining)
                    {
                        if (!done.p() && failure[0] == null)
                            failure[0] = done.k() != null ? done.k() : new Exception();
                        last = --remaining[0] == 0;
                    }
                    if (last)
                    {
                        // When a task fails, its own exception is passed on as it is, while Play
                        // services' Tasks.whenAll fails with an ExecutionException that counts the
                        // failed tasks.
                        if (failure[0] == null)
                            source.b(null);
                        else
                            source.c(failure[0]);
                    }
                }
            });
        }
        return source.a;
    }
}
