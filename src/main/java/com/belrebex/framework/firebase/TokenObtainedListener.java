/*
 * A stateless singleton, so one INSTANCE serves every token request; a task that fails the check
 * is dropped, with no logging and no retry.
 */
package com.belrebex.framework.firebase;

import c3.d_2;
import c3.i_2;

/**
 * Completion listener of the token task: a successful task's token goes on to the engine.
 */
public final class TokenObtainedListener implements d_2<String>
{
    public static final TokenObtainedListener INSTANCE = new TokenObtainedListener();

    @Override
    public void a(i_2<String> task)
    {
        if (task.p())
        {
            FeralCloudMessagingService.nativeTokenObtained(task.l());
        }
    }
}
