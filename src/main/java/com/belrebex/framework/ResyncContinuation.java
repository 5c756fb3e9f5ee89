/*
 * Continuation that syncAll attaches to its download tasks: unless the manager is stopped, it
 * unpacks every entry with syncOnUnpack set and, when no conflict awaits the user, tells the host
 * that sync is complete.
 */
package com.belrebex.framework;

public class ResyncContinuation implements c3.a_2 {
   public final SaveSyncManager owner;

   @Override
   public Object c(final c3.i_2 task) {
       if (!owner.stopped) {
           owner.unpackEntries(true);
           // A pending conflict leaves the completion call to resolveConflict.
           if (!owner.needsConflictResolution) {
               if (owner.host != null) {
                   ((FeralGameActivity) owner.host).onSaveSyncComplete();
               }
           }
       }

       return null;
   }

   public ResyncContinuation(SaveSyncManager owner) {
       this.owner = owner;
   }
}
