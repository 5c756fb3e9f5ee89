/*
 * Wraps one of seven target and argument pairings in a Runnable so they can be submitted to an
 * executor. Each constructor stores its pair and a kind code, and run() switches on that code to
 * cast the two fields back and make the call. Kinds 0 to 2 deliver a PendingTask's exception,
 * result or the task itself to a failure, success or completion listener. TaskExecutor does this
 * when a listener is added after its task has already finished. The remaining kinds finish a
 * scheduled job, install a provider, add to a lazily filled set, or pass an event to a map entry's
 * key.
 */
package com.belrebex.framework;

import android.app.job.JobParameters;

import c3.d_2;
import c3.e_2;
import c3.f_2;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import z3.u_2;

public final class CallbackTask implements Runnable
{
	/**
	 * Both fields are declared as Object, so run() depends on kind matching the constructor that
	 * was used; any other pairing fails with ClassCastException.
	 */
	public final Object target;
	public final Object argument;

	// Selects which of the constructor pairings run() dispatches on
	public final int kind;

	public CallbackTask(TaskExecutor.PendingTask task, e_2 listener)
	{
		kind = 0;
		target = task;
		argument = listener;
	}

	public CallbackTask(TaskExecutor.PendingTask task, f_2 listener)
	{
		kind = 1;
		target = task;
		argument = listener;
	}

	public CallbackTask(TaskExecutor.PendingTask task, d_2 listener)
	{
		kind = 2;
		target = task;
		argument = listener;
	}

	public CallbackTask(JobInfoSchedulerService service, JobParameters jobParameters)
	{
		kind = 3;
		target = service;
		argument = jobParameters;
	}

	public CallbackTask(Map.Entry entry, f4.a_2 event)
	{
		// The codes are not in declaration order: this pairing is 6, and run() reaches it through
		// the default branch, which also catches any code outside 0 to 5.
		kind = 6;
		target = entry;
		argument = event;
	}

	public CallbackTask(z3.r_2 lazySet, i4.a_2 provider)
	{
		kind = 5;
		target = lazySet;
		argument = provider;
	}

	public CallbackTask(u_2 providerHolder, i4.a_2 provider)
	{
		kind = 4;
		target = providerHolder;
		argument = provider;
	}

	@Override
	public final void run()
	{
		switch (kind)
		{
			case 0:
				TaskExecutor.PendingTask task = (TaskExecutor.PendingTask) target;
				e_2 failureListener = (e_2) argument;
				// The failure listener receives the exception stored on the task, which
				// notifyCompletion always sets for a failed task.
				failureListener.c(task.exception);
				return;
			case 1:
				task = (TaskExecutor.PendingTask) target;
				f_2 successListener = (f_2) argument;
				successListener.d(task.result);
				return;
			case 2:
				task = (TaskExecutor.PendingTask) target;
				d_2 completeListener = (d_2) argument;
				// The task is checked for null before it reaches the completion listener, which
				// receives the whole task rather than its result.
				Objects.requireNonNull(task);
				completeListener.a(task);
				return;
			case 3:
				JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) target;
				JobParameters jobParameters = (JobParameters) argument;
				int i = JobInfoSchedulerService.d;
				// Passing false to jobFinished tells the job scheduler not to reschedule this job.
				jobInfoSchedulerService.jobFinished(jobParameters, false);
				return;
			case 4:
				u_2 providerHolder = (u_2) target;
				i4.a_2 provider = (i4.a_2) argument;
				i = z3.i_2.g;
				// provide() is one-shot: b must still hold the t_2.a marker, and once the swap
				// below has replaced it, a second call throws.
				if (providerHolder.b != z3.t_2.a)
				{
					throw new IllegalStateException("provide() can be called only once.");
				}
				o1.j_2 pendingHandler;
				// The pending handler is taken and cleared, and the provider is installed, in one
				// step under the holder's lock.
				synchronized (providerHolder)
				{
					pendingHandler = providerHolder.a;
					providerHolder.a = null;
					providerHolder.b = provider;
				}
				// This runs after the swap, so a missing pending handler throws
				// NullPointerException with b already replaced.
				Objects.requireNonNull(pendingHandler);
				return;
			case 5:
				z3.r_2 lazySet = (z3.r_2) target;
				provider = (i4.a_2) argument;
				Object obj = provider;
				i = z3.i_2.g;
				synchronized (lazySet)
				{
					Set set;
					// While b is null, the provider itself goes into a. Once b exists, the
					// provider is resolved with get() and its value goes into b instead.
					if (lazySet.b == null)
					{
						set = lazySet.a;
					}
					else
					{
						set = lazySet.b;
						obj = provider.get();
					}
					set.add(obj);
				}
				return;
			default:
				// The entry's key is cast to f4.b_2, and its a() method receives the event.
				Map.Entry entry = (Map.Entry) target;
				f4.a_2 event = (f4.a_2) argument;
				((f4.b_2) entry.getKey()).a(event);
				return;
		}
	}
}
