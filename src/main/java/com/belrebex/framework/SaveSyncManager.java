/*
 * Keeps local files in step between the app's external files directory and a Google Drive folder
 * named after the package. Each SyncEntry ties a local file or folder to a zip in the internal
 * files directory: packEntry zips and may upload it, syncAll lists remote files and downloads
 * those whose etag differs from the local zip's comment, and unpackEntries extracts zips into
 * place. The root and per-target cloud folders are opened lazily and cached in fields, and callers
 * re-enter once they are set. Conflicts go to a dialog whose answer reaches resolveConflict
 * through onResult.
 */
package com.belrebex.framework;

import android.app.Activity;

import cloud.alvania.CloudStorage;
import cloud.alvania.CloudStorage.CloudFile;
import cloud.alvania.CloudStorage.CloudFolder;
import cloud.alvania.CloudStorage.UploadSource;
import cloud.alvania.FileUpdateTask;
import cloud.alvania.GoogleDriveStorage;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.rometw.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implements the dialog callback so the conflict dialog shown by unpackEntries reports the user's
 * choice back through onResult.
 */
public class SaveSyncManager implements FeralCommonDialog.ResultCallback {
    /**
     * False until resolveConflict signs in and starts the first syncAll; while false,
     * resolveConflict tries that start, and a mode 1 resolution unpacks only entries without an
     * item.
     */
    public boolean started;
    /**
     * Set by addTarget each time a target is registered.
     */
    public boolean hasPendingTargets;
    public Activity activity;
    public SyncHost host;
    public List<SyncEntry> entries;
    /**
     * Holds every entry that packEntry, unpackEntries and syncAll walk; addEntry appends to it
     * from scanTargets and from each per-target remote listing, and packEntry's index argument
     * refers to this list.
     */
    public List<SyncEntry> syncEntries;
    /**
     * Keyed by cloud folder name rather than id, so a second addTarget with the same folder
     * replaces the earlier target.
     */
    public Map<String, SyncTarget> targets;
    public String packageName;
    public CloudStorage cloudClient; // Cloud Storage
    /**
     * Stays null until openSession finds the folder created; every per-target folder is opened
     * beneath it, so openTargetSession opens it first when missing.
     */
    public CloudFolder cloudSession; // The Cloud Session
    /**
     * Static, so onResult calls on every instance share it.
     */
    public static final Object lock = new Object();
    /**
     * Once true, unpackEntries, onResult and the final sync steps return before touching files or
     * the host; volatile so a write is seen by callbacks running on other threads.
     */
    public volatile boolean stopped;
    /**
     * Set true only by unpackEntries under mode 0; while set, syncAll and ResyncContinuation leave
     * the onSaveSyncComplete call to resolveConflict.
     */
    public boolean needsConflictResolution;
    /**
     * Read by unpackEntries when a local copy already exists: 0 compares hashes and flags
     * conflicts, 1 deletes the local copy so the zip is extracted, and any other value, such as 2
     * from the dialog, leaves the local copy untouched.
     */
    public int resolutionMode;

    /**
     * Declares no methods; each caller here casts the host to FeralGameActivity to call
     * onSaveSyncComplete, so a host of another type fails with ClassCastException.
     */
    public interface SyncHost {
    }

    /**
     * One cloud subfolder paired with a local directory; session is filled by
     * TargetSessionCallback and stays null until that folder has been opened.
     */
    public static class SyncTarget {
        public String id;
        public String folder;
        public CloudFolder session; // The Cloud Session
        public File localDir;

        public SyncTarget(String id, String folder, File externalDir) {
            this.id = id;
            this.folder = folder;

            // For id "saves" the directory is feral_app_support/saves under the external files
            // directory, the folder scanTargets lists.
            this.localDir = new File(externalDir, "feral_app_support/" + id);
            this.session = null;
        }
    }

    /**
     * A named file within a target; key names the local file and name the remote one, equal in
     * both constructors, and remoteEntry is the listed cloud file syncAll downloads from.
     */
    public static class SyncItem {
        public String name;
        public SyncTarget target;
        public String key;
        public CloudFile remoteEntry;

        public SyncItem(String name, SyncTarget target) {
            this.name = name;
            this.target = target;
            this.key = name;
            this.remoteEntry = null;
        }

        public SyncItem(String name, SyncTarget target, CloudFile remoteEntry) {
            this.name = name;
            this.target = target;
            this.key = name;
            this.remoteEntry = remoteEntry;
        }
    }

    /**
     * Pairs a zip path under the internal files directory with a local path under the external
     * files directory; entries with no item are packed and unpacked locally but never listed,
     * downloaded or uploaded.
     */
    public static class SyncEntry {
        public String cloudPath;
        public String localPath;
        public SyncItem item;
        public FileFilter filter;
        public boolean isDirectory;

        public SyncEntry(String cloudPath, String localPath, boolean isDirectory, FileFilter filter, SyncItem item) {
            this.cloudPath = cloudPath;
            this.localPath = localPath;
            this.isDirectory = isDirectory;
            this.filter = filter;
            this.item = item;
        }
    }

    /**
     * Cloud client types 0, 1 and 2 all select Google Drive; any other type leaves cloudClient
     * null.
     */
    public SaveSyncManager(Activity activity, SyncHost host, int cloudClientType) {
        this.activity = activity;
        this.host = host;
        this.entries = new ArrayList<SyncEntry>(2);
        this.syncEntries = new ArrayList<SyncEntry>(2);
        this.targets = new HashMap<String, SyncTarget>(2);
        this.packageName = activity.getPackageName();
        this.cloudSession = null;
        // The activity must be a FeralGameActivity, or this cast throws ClassCastException.
        FeralGameActivity gameActivity = (FeralGameActivity) activity;
        switch (cloudClientType) {
            case 0:
            case 1:
            case 2:
                this.cloudClient = new GoogleDriveStorage(gameActivity);
                break;
            default:
                this.cloudClient = null;
                break;
        }

        this.needsConflictResolution = false;
        this.resolutionMode = 0;
        (new File(activity.getFilesDir(), "feral_backup")).mkdirs();
    }

    /**
     * Zips the local file or folder of syncEntries[index] into the zip at its cloudPath, stores
     * the zip comment beside the local copy as its etag, and uploads when syncOnPack is true and
     * the entry has an item. It returns without changes when the local path is missing, a folder
     * holds no eligible files, or the zip's parent directory can't be created.
     */
    public final void packEntry(boolean syncOnPack, int index) {
        SyncEntry entry = syncEntries.get(index);
        File localFile = new File(activity.getExternalFilesDir(null), entry.localPath);

        if (!localFile.exists()) {
            return;
        }
        boolean localIsDir = localFile.isDirectory();
        String[] sources = null;
        // Build file list from all files under target
        if (localIsDir) {
            FileFilter filter = entry.filter;
            ArrayList<String> outFileNames = new ArrayList<String>();

            String[] fileNames = localFile.list();
            if (fileNames != null) {
                // Breadth-first walk with paths kept relative to localFile, so a file b.sav in
                // subfolder a is queued and collected as "a/b.sav". Hidden files and anything the
                // filter rejects are skipped, and a rejected folder drops its whole subtree.
                ArrayDeque<String> queue = new ArrayDeque<String>(Arrays.asList(fileNames));
                while (!queue.isEmpty()) {
                    String filePath = queue.remove();
                    File file = new File(localFile, filePath);
                    if (!file.isHidden() && (filter == null || filter.accept(file))) {
                        if (file.isDirectory()) {
                            String[] filePaths = file.list();
                            if (filePaths != null) {
                                for (String childName : filePaths) {
                                    queue.add(filePath + "/" + childName);
                                }
                            }
                        } else {
                            outFileNames.add(filePath);
                        }
                    }
                }
            }

            // An empty result leaves sources null, so the check below returns before any zip is
            // written.
            if (outFileNames.size() > 0) {
                sources = outFileNames.toArray(new String[0]);
            }
        } else {
            // A single file is passed by its absolute path.
            sources = new String[1];
            sources[0] = localFile.getAbsolutePath();
        }

        if (sources == null || sources.length <= 0) {
            return;
        }

        File cloudFile = new File(activity.getFilesDir().getPath(), entry.cloudPath);
        // The zip is written to a .tmp sibling and replaces cloudFile only after zipFiles
        // succeeds, so a failed pack leaves the previous zip in place.
        File cloudTempFile = new File(activity.getFilesDir().getPath(), entry.cloudPath + ".tmp");

        if (!cloudFile.getParentFile().exists()) {
            if (!cloudFile.getParentFile().mkdirs()) {
                return;
            }
        }
        // Folder sources are relative to localFile, so it is passed as prefixDir; a single-file
        // source is absolute and gets null.
        File prefixDir = localIsDir ? localFile : null;

        String digestString = null;
        MessageDigest digester = null;
        try {
            // If MD5 is unavailable, digester stays null and a GMT timestamp string with
            // milliseconds is passed to zipFiles in its place.
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            digestString = sdf.format(new Date());
        }
        // Save source files to zip
        if (Utilities.Files.zipFiles(cloudTempFile, sources, prefixDir, digestString, digester)) {
            if (cloudFile.exists()) {
                // File.renameTo can fail when the destination exists, so the old zip is removed
                // first.
                cloudFile.delete();
            }
            cloudTempFile.renameTo(cloudFile);

            // The zip comment acts as the etag: syncEntry uploads it with the file and syncAll
            // compares it to the remote etag.
            String hash = Utilities.Files.readZipComment(cloudFile);

            // Quick etag - store the zip comment next to the local file
            File etagFile = etagFileFor(localFile);
            // unpackEntries under mode 0 compares this stored value with a downloaded zip's
            // comment to decide whether the local copy differs.
            Utilities.Files.writeString(etagFile, hash);

            if (syncOnPack && entry.item != null) {
                syncEntry(entry);
            }
        }
    }

    /**
     * Resolves the root folder named after the package and caches it in cloudSession only if it
     * turns out to be created; callers check cloudSession afterwards, since the returned task
     * carries no folder.
     */
    public final c3.i_2<Void> openSession() {
        GoogleDriveStorage driveStorage = (GoogleDriveStorage) cloudClient;
        final CloudFolder session = driveStorage.new DriveFolder(null, packageName);
        return session.resolvePath()
                .g(new c3.a_2() {
                    @Override
                    public Object c(c3.i_2 task) {
                        if (session.isCreated()) {
                            cloudSession = session;
                        }

                        return null;
                    }
                });
    }

    /**
     * Resolves targetFolder under the root folder and yields it, or null when it isn't created.
     * With no root yet it opens the root first and re-enters itself.
     */
    public final c3.i_2<CloudFolder> openTargetSession(final String targetFolder) {
        if (this.cloudSession == null) {
            return this.openSession()
                    .i(new c3.a_2() {
                        @Override
                        public Object c(c3.i_2 task) {
                            if (cloudSession != null) {
                                return openTargetSession(targetFolder);
                            }

                            // The root still could not be opened, so the result comes from
                            // NullResultCallable, which returns null and leaves the target's
                            // session null.
                            return c3.l_2.c(new NullResultCallable(this));
                        }
                    });
        }

        // Open the target folder under the session
        GoogleDriveStorage driveStorage = (GoogleDriveStorage) cloudClient;
        final CloudFolder session = driveStorage.new DriveFolder(cloudSession, targetFolder);
        return session.resolvePath()
                .g(new c3.a_2() {
                    @Override
                    public Object c(c3.i_2 task) {
                        return session.isCreated()
                                ? session
                                : null;
                    }
                });
    }

    /**
     * Returns false only when not signed in; otherwise true, with the work continuing in
     * callbacks. A missing session is opened first and syncAll re-entered, so listing starts only
     * once the root and every target session exist. Any path that gives up calls onSaveSyncComplete on
     * the host.
     */
    public final boolean syncAll() {
        boolean success = cloudClient.ensureSignedIn();
        if (!success) {
            return false;
        }

        boolean taskListReady = true;

        if (cloudSession == null) {
            c3.i_2<Void> session = this.openSession();

            session.c(new c3.d_2<Void>() {
                @Override
                public void a(c3.i_2<Void> task) {
                    // Gives up when the root still isn't set or the retried syncAll returns false
                    // because sign-in failed.
                    if (cloudSession == null || !syncAll()) {
                        if (host != null) {
                            ((FeralGameActivity) host).onSaveSyncComplete();
                        }
                    }
                }
            });
            return true;
        } else {
            List<c3.i_2> targetSessionTasks = new ArrayList<c3.i_2>();
            for (final SyncTarget syncTarget : targets.values()) {
                if (syncTarget.session == null) {
                    // Each task added is the one carrying TargetSessionCallback, which writes the
                    // target's session field that the check below reads.
                    targetSessionTasks.add(openTargetSession(syncTarget.folder)
                            .g(new TargetSessionCallback(this, syncTarget)));
                }
            }

            if (targetSessionTasks.size() > 0) {
                // Listing is left to the syncAll re-entered from the callback, so this pass only
                // starts the session tasks.
                taskListReady = false;
                c3.i_2<Void> sessions = c3.l_2.f(targetSessionTasks);
                sessions.c(new c3.d_2<Void>() {
                    @Override
                    public void a(c3.i_2<Void> task) {
                        // Check that every target has a session
                        boolean allReady = true;
                        for (SyncTarget syncTarget : targets.values()) {
                            if (syncTarget.session == null) {
                                allReady = false;
                                break;
                            }
                        }

                        // A target still without a session ends the whole sync, as does a retried
                        // syncAll that returns false.
                        if (!allReady || !syncAll()) {
                            if (host != null) {
                                ((FeralGameActivity) host).onSaveSyncComplete();
                            }
                            return;
                        }
                    }
                });
            }
        }

        // taskListReady stays true only when the root and every target already had a session.
        if (taskListReady) {
            ArrayList<c3.i_2> tasks = new ArrayList<c3.i_2>();
            final ArrayList<c3.i_2> downloadTasks = new ArrayList<c3.i_2>();

            for (final SyncEntry entry : syncEntries) {
                if (entry.item != null) {
                    // Item entries are looked up by name in the root folder with an empty folder
                    // argument; the first match is used and any later matches are deleted.
                    tasks.add(cloudSession.listFiles("", entry.item.name)
                            .c(new c3.d_2<ArrayList<CloudFile>>() {
                                @Override
                                public void a(c3.i_2<ArrayList<CloudFile>> task) {
                                    ArrayList<CloudFile> cloudEntries = task.l();

                                    if (!task.p() || cloudEntries == null || cloudEntries.size() <= 0) {
                                        return;
                                    }

                                    CloudFile cloudEntry = cloudEntries.get(0);
                                    String etag = cloudEntry.etag;

                                    // Save remote entry to our wrapper for download
                                    entry.item.remoteEntry = cloudEntry;

                                    // Quick etag - read the zip comment of the local copy
                                    File etagFile = new File(activity.getFilesDir(), entry.cloudPath);

                                    // The download is skipped only when the local zip exists and
                                    // the remote etag is non-null and equals the zip's comment; a
                                    // comment "abc" against a remote etag "abd" downloads.
                                    boolean etagMatchingIndex = (etagFile.exists() && etag != null && Utilities.Files.readZipComment(etagFile).compareTo(etag) == 0);

                                    if (!etagMatchingIndex) {
                                        // downloadTasks is shared by every listing callback and
                                        // handled in the final step below.
                                        downloadTasks.add(
                                                entry.item.remoteEntry.download(
                                                        new EntryCallback(SaveSyncManager.this, entry)
                                                )
                                        );
                                    }

                                    // Delete duplicate remote entries
                                    if (cloudEntries.size() > 1) {
                                        // Starts at 1 so the file chosen above is kept.
                                        for (int i = 1; i < cloudEntries.size(); i++) {
                                            cloudEntries.get(i).delete();
                                        }
                                    }
                                }
                            }));
                }
            }

            // Each target folder is listed in full, and every remote file becomes a new entry
            // through addEntry.
            for (final SyncTarget syncTarget : targets.values()) {
                if (syncTarget.session != null) {
                    tasks.add(syncTarget.session.listFiles(syncTarget.folder, null) //List all contents in folder
                            .c(new c3.d_2<ArrayList<CloudFile>>() {
                                @Override
                                public void a(c3.i_2<ArrayList<CloudFile>> task) {
                                    ArrayList<CloudFile> cloudEntries = task.l();

                                    if (!task.p() || cloudEntries == null) {
                                        return;
                                    }

                                    ArrayList<String> duplicateNames = new ArrayList<String>();
                                    for (int i = 0; i < cloudEntries.size(); i++) {
                                        CloudFile cloudEntry = cloudEntries.get(i);
                                        // Repeated names within one listing keep only the first;
                                        // for a listing a, b, a the third file is deleted and gets
                                        // no entry.
                                        if (duplicateNames.contains(cloudEntry.name)) {
                                            // Delete duplicate remote files
                                            cloudEntry.delete();
                                            continue;
                                        }
                                        duplicateNames.add(cloudEntry.name);

                                        // Create generic items for each remote file
                                        SyncEntry entry = addEntry(new SyncItem(cloudEntry.name, syncTarget, cloudEntry));

                                        // addEntry set cloudPath to
                                        // feral_drive/<folder>/<name>.zip, the zip whose comment
                                        // is compared below.
                                        String etag = cloudEntry.etag;

                                        // Quick etag - read the zip comment of the local copy
                                        File etagFile = new File(activity.getFilesDir(), entry.cloudPath);

                                        boolean hasEtag = (etag != null);
                                        // A null etag or a missing local zip counts as a mismatch
                                        // and leads to a download.
                                        boolean etagMatches = hasEtag && (etagFile.exists() && Utilities.Files.readZipComment(etagFile).compareTo(etag) == 0);
                                        if (!etagMatches) {
                                            downloadTasks.add(
                                                    entry.item.remoteEntry.download(
                                                            new EntryCallback(SaveSyncManager.this, entry)
                                                    )
                                            );
                                        }
                                    }
                                }
                            }));
                }
            }

            // Final step over the listing tasks: with downloads queued, ResyncContinuation is
            // attached to them and does the unpack; otherwise the unpack and completion run here.
            c3.l_2.f(tasks).g(new c3.a_2() {
                @Override
                public Object c(c3.i_2 task) {
                    if (downloadTasks.size() > 0) {
                        c3.l_2.f(downloadTasks).g(new ResyncContinuation(SaveSyncManager.this));
                    }
                    else if (!stopped) {
                        unpackEntries(true);
                        if (!needsConflictResolution) {
                            if (host != null) {
                                ((FeralGameActivity) host).onSaveSyncComplete();
                            }
                        }
                    }
                    return null;
                }
            });
        }

        // Also returned after only starting session tasks; the outcome arrives through the
        // callbacks.
        return true;
    }

    /**
     * Extracts each entry's zip from the internal files directory into its local path. A missing
     * local copy or an empty local folder is overwritten; otherwise resolutionMode decides.
     * Without syncOnUnpack only entries with no item are processed. A mode 0 conflict sets
     * needsConflictResolution and is handled after the loop.
     */
    public final void unpackEntries(boolean syncOnUnpack) {
        if (stopped) {
            return;
        }
        needsConflictResolution = false;
        boolean success;
        for (int k = 0; k < syncEntries.size(); k++) {
            SyncEntry entry = syncEntries.get(k);
            if (syncOnUnpack || entry.item == null) {
                // Unpack the downloaded zip into the external files directory
                File cloudTempFile = new File(activity.getFilesDir(), entry.cloudPath + ".tmp");
                if (cloudTempFile.exists()) {
                    cloudTempFile.delete(); // remove leftover temporary zip
                }
                File localFile = new File(activity.getExternalFilesDir(null), entry.localPath);
                // A folder where a single-file entry belongs is removed; File.delete only succeeds
                // when that folder is empty.
                if (localFile.isDirectory() && !entry.isDirectory) {
                    localFile.delete();
                }
                File cloudFile = new File(activity.getFilesDir(), entry.cloudPath);

                if (cloudFile.exists()) {
                    // Folder entries extract into localFile itself and file entries into its
                    // parent, so for localPath feral_app_support/saves/slot1 zip names resolve
                    // against feral_app_support/saves.
                    File localParent = entry.isDirectory
                            ? localFile
                            : localFile.getParentFile();

                    boolean localPreexists = localFile.exists();
                    if (localParent != null && (localParent.exists() || localParent.mkdirs())) {
                        // Writing is allowed outright only when nothing is at the local path yet.
                        boolean safeToWrite = (localPreexists == false);
                        if (!safeToWrite && localFile.isDirectory()) {
                            // An empty local directory may be overwritten
                            String[] subFiles = localFile.list();
                            if (subFiles == null || subFiles.length == 0) {
                                safeToWrite = true;
                            }
                        }

                        // Apply the chosen conflict resolution
                        if (!safeToWrite) {
                            switch (resolutionMode) {
                                case 1:
                                    Utilities.Files.deleteRecursively(localFile);
                                    safeToWrite = true;
                                    break;
                                case 0:
                                    // Mode 0 compares the downloaded zip's comment with the etag
                                    // stored beside the local file; a missing etag file or a
                                    // different value, such as stored "abc" against "abd", is a
                                    // conflict and the local copy is left alone.
                                    String newHash = Utilities.Files.readZipComment(cloudFile);
                                    File etagFile = etagFileFor(localFile);
                                    String oldHash = (etagFile.exists() ? Utilities.Files.readFile(etagFile) : null);
                                    // A cloud copy without a zip comment is discarded
                                    if (newHash.compareTo("") == 0) {
                                        cloudFile.delete();
                                    } else {
                                        if (oldHash == null || oldHash.compareTo(newHash) != 0) {
                                            syncEntries.set(k, entry);
                                            needsConflictResolution = true;
                                        }
                                    }

                                    break;
                            }
                        }

                        if (safeToWrite) {
                            syncEntries.set(k, entry);
                            success = true;

                            if (!localParent.exists() && !localParent.mkdirs()) {
                                success = false;
                            }
                            if (success) {

                                try {
                                    InputStream fileStream = new FileInputStream(cloudFile);
                                    InputStream bufferStream = new BufferedInputStream(fileStream);
                                    ZipInputStream zipStream = new ZipInputStream(bufferStream);
                                    // Canonical paths resolve "..", so the prefix check below (the
                                    // folder's path and its separator) catches entries that would
                                    // land outside localParent.
                                    String parentLocalPath = localParent.getCanonicalPath();
                                    // One 1024-byte copy buffer is reused for every entry in the
                                    // zip.
                                    byte[] buffer = new byte[1024];

                                    try {
                                        ZipEntry zipEntry;
                                        //loop for each zip entry
                                        while ((zipEntry = zipStream.getNextEntry()) != null) {
                                            File entryFile = new File(localParent, zipEntry.getName());
                                            String entryLocalPath = entryFile.getCanonicalPath();

                                            // For example, an entry named ../x resolves outside
                                            // localParent; the IOException is caught below, so the
                                            // rest of this zip is skipped and no etag is written.
                                            if (!entryLocalPath.startsWith(parentLocalPath + File.separator)) {
                                                throw new IOException("Invalid zip file path");
                                            }
                                            if (zipEntry.isDirectory()) {
                                                // Directory entries only create folders; they carry
                                                // no data and get no timestamp.
                                                entryFile.mkdirs();
                                            } else {
                                                //first make sure the required parents exist
                                                File entryParent = entryFile.getParentFile();
                                                if (entryParent != null && !entryParent.exists()) {
                                                    entryParent.mkdirs();
                                                }
                                                //if the file already exists, delete it
                                                if (entryFile.exists()) {
                                                    entryFile.delete();
                                                }

                                                int n;
                                                //Create the file
                                                try (FileOutputStream fileoutputstream = new FileOutputStream(entryFile)) {
                                                    // read returns -1 at the end of the current entry,
                                                    // which ends this copy.
                                                    while ((n = zipStream.read(buffer)) > 0) {
                                                        fileoutputstream.write(buffer, 0, n);
                                                    }
                                                }
                                                zipStream.closeEntry();

                                                // Keep the entry's modification time
                                                entryFile.setLastModified(zipEntry.getTime());
                                            }
                                        }

                                        // Quick etag - store the zip comment next to the local
                                        // file, as packEntry does, so mode 0 sees this copy as
                                        // unpacked from this cloud zip
                                        String hash = Utilities.Files.readZipComment(cloudFile);
                                        if (hash != null) {
                                            Utilities.Files.writeString(etagFileFor(localFile), hash);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        zipStream.close();
                                        bufferStream.close();
                                        fileStream.close();
                                    }
                                } catch (IOException ex) {
                                    // Failures opening or closing the streams are logged as well,
                                    // and the loop continues with the next entry.
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Ask the user how to resolve the conflict
        if (needsConflictResolution) {
            // With syncOnUnpack the user chooses; onResult maps code 1 to mode 1 and anything else
            // to mode 2. Without it, conflicts are resolved by keeping the local copies.
            if (syncOnUnpack) {
                // The activity must be a FeralGameActivity; the dialog's two buttons return result
                // codes 1 and 2 to onResult.
                FeralGameActivity gameActivity = (FeralGameActivity) activity;

                final Runnable openDialog = new Runnable() {
                    @Override
                    public void run() {
                        FeralCommonDialog.create(0, activity, SaveSyncManager.this, null,
                                activity.getString(R.string.GenericUI_CreateOrSyncSaveProfile_Title),
                                activity.getString(R.string.GenericUI_AND_CreateOrSyncSaveProfile_Body),
                                new String[] { activity.getString(R.string.GenericUI_GoogleDriveFileDeletion_SyncButton), activity.getString(R.string.GenericUI_iCloudFileDeletion_KeepButton) },
                                new int[] { 1, 2 }, null);
                    }
                };

                // The dialog is shown only while the activity is resumed; otherwise it waits in
                // mPendingActions.
                if (gameActivity.mIsResumed) {
                    openDialog.run();
                } else {
                    gameActivity.mPendingActions.offer(openDialog);
                }
            } else {
                // Besides recording mode 2, resolveConflict starts the first syncAll when none has
                // begun, or otherwise tells the host that sync is complete.
                resolveConflict(2);
            }
        }
    }

    /**
     * Uploads one entry's zip to its target folder, or to the root when the entry has no target;
     * entry.item must be non-null. When a needed folder is missing, it opens it and re-enters once
     * the session is set. If the session is still missing, the entry is dropped without upload.
     */
    public final void syncEntry(final SyncEntry entry) {
        SyncTarget target = entry.item.target;
        c3.i_2 sessionTask;
        if (target != null && target.session == null) {
            sessionTask = openTargetSession(target.folder).g(new TargetSessionCallback(this, target));
        } else if (cloudSession == null) {
            sessionTask = openSession();
        } else {
            sessionTask = null;
        }

        if (sessionTask != null) {
            // Retry once the needed session is open
            sessionTask.g(new c3.a_2() {
                @Override
                public Object c(c3.i_2 task) {
                    SyncTarget entryTarget = entry.item.target;
                    if (entryTarget == null || entryTarget.session != null) {
                        if (cloudSession != null) {
                            syncEntry(entry);
                        }
                    }
                    return null;
                }
            });
            return;
        }

        final CloudFolder session = entry.item.target != null
                ? entry.item.target.session
                : cloudSession;
        final String folder = entry.item.target != null
                ? entry.item.target.folder
                : "";
        session.listFiles(folder, entry.item.name)
                .c(new c3.d_2<ArrayList<CloudFile>>() {
                    @Override
                    public void a(c3.i_2<ArrayList<CloudFile>> task) {
                        ArrayList<CloudFile> cloudEntries = task.l();
                        // The local zip's comment is the etag, matching what packEntry stored
                        // beside the local copy.
                        String etag = Utilities.Files.readZipComment(new File(activity.getFilesDir(), entry.cloudPath));

                        if (!task.p() || cloudEntries == null || cloudEntries.size() <= 0) {
                            // File doesn't exist, upload and set etag
                            GoogleDriveStorage driveStorage = (GoogleDriveStorage) cloudClient;
                            // The new remote file gets the zip comment as its etag and the local
                            // zip as content, and the FileUpdateTask is handed to the drive
                            // storage's executor.
                            GoogleDriveStorage.DriveFile upload = driveStorage.new DriveFile(session, entry.item.name, etag, folder);
                            t3.a_2 request = upload.buildMetadata(true);
                            l3.e_2 content = new l3.e_2(null,
                                    new File(activity.getFilesDir(), entry.cloudPath));
                            c3.l_2.d(driveStorage.executor, new FileUpdateTask(upload, request, content));
                        }
                        else {
                            // File exists, check etag, else replace if modified
                            String exTag = cloudEntries.get(0).etag;

                            // Equal etags mean the remote already holds this zip, so nothing is
                            // uploaded; a null remote etag always leads to an upload. Only the
                            // first listed file is compared.
                            boolean etagMatchingIndex = (exTag != null && exTag.compareTo(etag) == 0);

                            if (!etagMatchingIndex) {
                                // Set etag and replace
                                cloudEntries.get(0).etag = etag;
                                cloudEntries.get(0).upload(new SaveSyncUpload() {
                                    public File getFile() {
                                        return new File(activity.getFilesDir(), entry.cloudPath);
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Maps .../saves/slot1 to .../saves/slot1.etag; scanTargets skips names ending in .etag, so
     * these files never become entries.
     */
    public final File etagFileFor(File localFile) {
        return new File(localFile.getParentFile(), localFile.getName() + ".etag");
    }

    /**
     * Holds the shared lock while resolving and does nothing once stopped; returns false in every
     * case.
     */
    @Override
    public boolean onResult(FeralCommonDialog dialog, int button, int resultCode, Object[] values) {
        synchronized (lock) {
            if (!stopped) {
                resolveConflict(resultCode != 1 ? 2 : 1);
            }
            return false;
        }
    }

    /**
     * Derives both paths from the item: name "slot1" in a target with id "saves" and folder
     * "Saves" gives cloudPath feral_drive/Saves/slot1.zip and localPath
     * feral_app_support/saves/slot1. Every entry made here is a single file with no filter, and
     * item.target must be non-null.
     */
    public final SyncEntry addEntry(SyncItem item) {
        SyncEntry entry = new SyncEntry("feral_drive/" + item.target.folder + "/" + item.name + ".zip",
                "feral_app_support/" + item.target.id + "/" + item.key,
                false, null, item);
        syncEntries.add(entry);
        return entry;
    }

    /**
     * Register targets before scanTargets and syncAll; the local directory is
     * feral_app_support/<id> under external files and the remote folder is targetFolder under the
     * root.
     */
    public void addTarget(String id, String targetFolder) {
        hasPendingTargets = true;
        SyncTarget target = new SyncTarget(id, targetFolder, activity.getExternalFilesDir(null));
        targets.put(targetFolder, target);
    }

    /**
     * Adds one entry per plain file directly inside each target's local directory, skipping .etag
     * files and subfolders; a missing directory lists null and adds nothing. Each call appends new
     * entries.
     */
    public final void scanTargets() {
        for (SyncTarget syncTarget : targets.values()) {
            String[] fileNames = syncTarget.localDir.list();
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    if (!fileName.endsWith(".etag") && !new File(syncTarget.localDir, fileName).isDirectory()) {
                        // Create generic items for each local file
                        addEntry(new SyncItem(fileName, syncTarget));
                    }
                }
            }
        }
    }

    /**
     * Records the mode for unpackEntries and clears the pending conflict. If no sync has started
     * and sign-in succeeds, it sets started and runs syncAll; in every other case, or when syncAll
     * returns false, the host is told that sync is complete.
     */
    public final void resolveConflict(int mode) {
        resolutionMode = mode;

        boolean success = false;
        needsConflictResolution = false;
        if (mode == 1) {
            // With started false, only entries without an item are unpacked here; item entries are
            // unpacked later by the sync started below, which still sees mode 1.
            unpackEntries(started);
        }

        if (!started) {
            if (cloudClient.ensureSignedIn()) {
                started = true;
                success = syncAll();
            }
        }
        if (!success) {
            if (host != null) {
                ((FeralGameActivity) host).onSaveSyncComplete();
            }
        }
    }
}
