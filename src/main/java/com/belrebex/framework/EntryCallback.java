/*
 * Pairs a SaveSyncManager with one SyncEntry as a download target; syncAll creates one for each
 * remote file it downloads.
 */
package com.belrebex.framework;

import cloud.alvania.CloudStorage;

public class EntryCallback implements CloudStorage.DownloadTarget {
   public final SaveSyncManager manager;
   public final SaveSyncManager.SyncEntry entry;

   public EntryCallback(SaveSyncManager manager, final SaveSyncManager.SyncEntry entry) {
       this.manager = manager;
       this.entry = entry;
   }
}
