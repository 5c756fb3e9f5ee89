/*
 * Runs work and its callbacks as a chain of tasks on one single-thread executor shared by every
 * TaskExecutor. PendingTask keeps the completion state and the listener lists under its lock.
 * RunnableTask, ContinuationTask and NestedContinuationTask set the result or exception and then
 * call notifyCompletion, which fires the listeners once. A listener added after completion is
 * wrapped in a CallbackTask and submitted to the task's executor instead. Each task holds at most
 * one continuation: ContinuationTask maps its source task to a value, and NestedContinuationTask
 * waits on the task its function returns.
 */
package com.belrebex.framework;

import c3.a_2;
import c3.d_2;
import c3.e_2;
import c3.f_2;
import c3.i_2;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor
{
    public final ExecutorService executor;
    public static ExecutorService sharedExecutor;

    public TaskExecutor()
    {
        // The executor is created on first construction and reused afterwards, so work from every
        // instance queues onto the same single thread in submission order.
        if (sharedExecutor == null)
        {
            sharedExecutor = Executors.newSingleThreadExecutor();
        }
        executor = sharedExecutor;
    }

    public interface CompletionListener
    {
        void onComplete(TaskExecutor.PendingTask<?> task);
    }

    public static class PendingTask<TResult> extends i_2<TResult>
    {
        public final ExecutorService executor;

        /**
         * completed turns true once, in notifyCompletion. succeeded is only final after that
         * point, because notifyCompletion clears it when the task is cancelled or has an
         * exception.
         */
        public boolean completed;
        public boolean cancelled;
        public boolean succeeded;
        public Exception exception;
        public TResult result;

        /**
         * There is a single continuation slot; it is filled by setContinuation and emptied once it
         * has fired.
         */
        public CompletionListener continuation;

        public Collection<e_2> failureListeners;
        public Collection<f_2<? super TResult>> successListeners;
        public Collection<d_2<TResult>> completionListeners;

        /**
         * Guards the listener lists, completed and continuation, so that adding a listener and
         * completing the task cannot interleave.
         */
        public final Object lock;

        public PendingTask(ExecutorService executor)
        {
            this.executor = executor;

            completed = false;
            cancelled = false;
            succeeded = false;
            exception = null;
            result = null;

            lock = new Object();
        }

        @Override
        public boolean p()
        {
            // A task counts as successful only when it is completed, not cancelled, and succeeded.
            return completed && !cancelled && succeeded;
        }

        @Override
        public boolean o()
        {
            return completed;
        }

        @Override
        public boolean n()
        {
            return cancelled;
        }

        @Override
        public TResult l()
        {
            return result;
        }

        @Override
        public Exception k()
        {
            return exception;
        }

        @Override
        public i_2<TResult> d(e_2 listener)
        {
            synchronized (lock)
            {
                if (this.failureListeners == null)
                {
                    this.failureListeners = new ArrayList<>(1);
                }

                this.failureListeners.add(listener);

                // A late failure listener is both stored and scheduled. It cannot run twice,
                // because notifyCompletion returns early once completed is set.
                if (completed && !succeeded)
                {
                    executor.submit(new CallbackTask(this, listener));
                }
                return this;
            }
        }

        @Override
        public i_2<TResult> e(Executor executor, e_2 listener)
        {
            // The executor argument is not read; the listener goes through d() and, if needed, is
            // scheduled on this task's own executor.
            return d(listener);
        }

        @Override
        public i_2<TResult> f(Executor executor, f_2<? super TResult> listener)
        {
            synchronized (lock)
            {
                if (this.successListeners == null)
                {
                    this.successListeners = new ArrayList<>(1);
                }

                this.successListeners.add(listener);

                if (completed && succeeded)
                {
                    // this.executor is used here because the parameter of the same name is
                    // ignored.
                    this.executor.submit(new CallbackTask(this, listener));
                }
                return this;
            }
        }

        @Override
        public i_2<TResult> c(d_2<TResult> listener)
        {
            synchronized (lock)
            {
                if (this.completionListeners == null)
                {
                    this.completionListeners = new ArrayList<>(1);
                }

                this.completionListeners.add(listener);

                // A completion listener is scheduled whenever the task is done, whether it
                // succeeded or failed.
                if (completed)
                {
                    executor.submit(new CallbackTask(this, listener));
                }
                return this;
            }
        }

        @Override
        public <TContinuationResult> i_2<TContinuationResult> i(a_2<TResult, i_2<TContinuationResult>> function)
        {
            // Like g(), this registers the new task as this task's only continuation, so a second
            // chaining call on the same task throws InvalidParameterException.
            return new NestedContinuationTask<>(executor, this, function);
        }

        @Override
        public <TContinuationResult> i_2<TContinuationResult> g(a_2<TResult, TContinuationResult> function)
        {
            return new ContinuationTask<>(executor, this, function);
        }

        @Override
        public <X extends Throwable> TResult m(Class<X> klass)
        {
            // Returns the stored result; klass is not consulted and nothing is rethrown.
            return result;
        }

        public void notifyCompletion()
        {
            synchronized (lock)
            {
                // Completion is one-shot, so listeners fire only on the first call.
                if (completed)
                {
                    return;
                }

                // For example, succeeded true with exception null and not cancelled stays true. A
                // caught exception, or a cancel, turns it false.
                succeeded &= !cancelled && exception == null;
                completed = true;

                if (succeeded)
                {
                    if (successListeners != null)
                    {
                        for (f_2 listener : successListeners)
                        {
                            // Listeners run synchronously on the thread that completes the task,
                            // while the lock is held.
                            listener.d(result);
                        }
                    }
                }
                else
                {
                    // A failure always carries a non-null exception; a bare Exception is used when
                    // none was recorded, for instance on cancel.
                    if (exception == null)
                    {
                        exception = new Exception();
                    }

                    if (failureListeners != null)
                    {
                        for (e_2 listener : this.failureListeners)
                        {
                            listener.c(exception);
                        }
                    }
                }

                if (completionListeners != null)
                {
                    for (d_2<TResult> listener : completionListeners)
                    {
                        listener.a(this);
                    }
                }

                // The continuation fires last, after every listener, and is cleared so it cannot
                // fire again.
                if (continuation != null)
                {
                    continuation.onComplete(this);
                    continuation = null;
                }
            }
        }

        public void setContinuation(CompletionListener listener)
        {
            synchronized (lock)
            {
                // Only one continuation may be attached; a second one throws.
                if (continuation != null)
                    throw new InvalidParameterException();

                continuation = listener;

                // When the task is already done, the continuation runs at once on the caller's
                // thread, inside the lock.
                if (completed)
                {
                    listener.onComplete(this);
                }
            }
        }
    }

    public static class RunnableTask extends TaskExecutor.PendingTask<Void> implements Runnable
    {
        public final Runnable runnable;

        public RunnableTask(ExecutorService executor, Runnable runnable)
        {
            super(executor);
            this.runnable = runnable;
        }

        @Override
        public void run()
        {
            // Only Exception is caught. An Error still reaches finally with succeeded false, so
            // the task is marked failed with a new Exception before the Error propagates.
            try
            {
                runnable.run();
                result = null;
                succeeded = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                succeeded = false;
                exception = e;
            }
            finally
            {
                notifyCompletion();
            }
        }
    }

    public static class ContinuationTask<TLastResult, TContinuationResult> extends TaskExecutor.PendingTask<TContinuationResult> implements Runnable, CompletionListener
    {
        public final TaskExecutor.PendingTask<TLastResult> source;
        public final a_2<TLastResult, TContinuationResult> function;

        public ContinuationTask(ExecutorService executor, TaskExecutor.PendingTask<TLastResult> source, a_2<TLastResult, TContinuationResult> function)
        {
            super(executor);
            this.source = source;
            this.function = function;
            source.setContinuation(this);
        }

        @Override
        public void onComplete(TaskExecutor.PendingTask<?> task)
        {
            // Scheduling on the executor, rather than running inline, keeps function off the
            // thread that completed the source and out of its lock.
            if (task == source)
            {
                executor.submit(this);
            }
        }

        @Override
        public void run()
        {
            try
            {
                // function receives the source task itself, not its result, so it can check
                // whether the source succeeded.
                result = function.c(source);
                succeeded = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                succeeded = false;
                exception = e;
            }
            finally
            {
                notifyCompletion();
            }
        }
    }

    /**
     * function returns a further task; this task completes only when that inner task completes,
     * or at once as failed when function throws.
     */
    public static class NestedContinuationTask<TLastResult, TContinuationResult> extends TaskExecutor.PendingTask<TContinuationResult> implements Runnable, CompletionListener
    {
        public final TaskExecutor.PendingTask<TLastResult> source;
        public final a_2<TLastResult, i_2<TContinuationResult>> function;

        public NestedContinuationTask(ExecutorService executorService, TaskExecutor.PendingTask<TLastResult> source, a_2<TLastResult, i_2<TContinuationResult>> function)
        {
            super(executorService);
            this.source = source;
            this.function = function;
            source.setContinuation(this);
        }

        @Override
        public void onComplete(TaskExecutor.PendingTask<?> task)
        {
            // Completion of the source schedules run(); any other task reaching here is the inner
            // task that run() registered on.
            if (task == source)
            {
                executor.submit(this);
            }
            else // Completed!
            {
                // The inner task's outcome is copied over: p() makes succeeded true only for a
                // completed, uncancelled, successful inner task.
                cancelled = task.cancelled;
                if (task.exception != null)
                    exception = task.exception;
                result = (TContinuationResult) task.result;
                succeeded = task.p();
                notifyCompletion();
            }
        }

        @Override
        public void run()
        {
            i_2<TContinuationResult> newTask = null;
            try
            {
                newTask = function.c(source);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // succeeded is still false here, so notifyCompletion reports a failure carrying e.
                exception = e;
                notifyCompletion();
                return;
            }

            // Chaining relies on setContinuation, so only PendingTask results are accepted; any
            // other i_2 throws here.
            if (!(newTask instanceof TaskExecutor.PendingTask))
            {
                throw new UnsupportedOperationException();
            }

            ((TaskExecutor.PendingTask<TContinuationResult>) newTask).setContinuation(this);
        }
    }
}
