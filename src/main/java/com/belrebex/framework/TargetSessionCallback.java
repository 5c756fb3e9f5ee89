/*
 * When task.p() holds, stores the task's result, cast to CloudFolder, as the target's session;
 * syncAll and syncEntry attach it to openTargetSession so later calls find the session set.
 */
package com.belrebex.framework;

import cloud.alvania.CloudStorage.CloudFolder;

public class TargetSessionCallback implements c3.a_2 {
    public final SaveSyncManager.SyncTarget target;

    @Override
    public Object c(final c3.i_2 task) {
        if (task.p()) {
            target.session = (CloudFolder) task.l();
        }
        return null;
    }

    public TargetSessionCallback(SaveSyncManager manager, SaveSyncManager.SyncTarget target) {
        this.target = target;
    }
}
