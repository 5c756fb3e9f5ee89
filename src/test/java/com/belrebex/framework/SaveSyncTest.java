/*
 * Robolectric tests for the save sync path. Each test resets Engine and empties s3.a_2.store and
 * s3.a_2.unreachable. It then seeds folder and zip records with put, boots MainActivity
 * (optionally after a GoogleSignIn sign-in), and drives a save, the startup download, a pack or an
 * unpack. Finally it checks both the records in the store and the files under the external saves
 * folder and under getFilesDir()/feral_drive. Work runs on the main looper,
 * TaskExecutor.sharedExecutor, the Drive storage's executor and the host.Start loopers, so every
 * step that starts work is followed by settle or save. Several tests compare the store's key order
 * with a list, so the order of the put calls is part of what they expect.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import cloud.alvania.CloudStorage;
import cloud.alvania.GoogleDriveStorage;

import com.belrebex.framework.fragments.FeralCommonDialog;
import com.belrebex.rometw.MainActivity;
import com.belrebex.rometw.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import engine.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SaveSyncTest
{
    /**
     * Name the tests give the top folder record and expect above every Game folder, so a save's
     * record sits at PACKAGE/Game/name.
     */
    static final String PACKAGE = "com.belrebex.rometw";
    MainActivity activity;
    SaveSyncManager sync;
    File saves;

    @Before
    public void start() throws Exception
    {
        // Engine and the two static collections of s3.a_2 outlive a single test; without this
        // reset, records put by one test would be seen as cloud saves by the next.
        Engine.reset();
        Engine.quiet = true;
        s3.a_2.store.clear();
        s3.a_2.unreachable.clear();
    }

    void boot(boolean signedIn) throws Exception
    {
        // Signing in before the activity is built means the activity finds an account from its
        // first onCreate; j2.b_2.a is the scope SignInTest calls DRIVE.
        if (signedIn)
            GoogleSignIn.signIn(app(), "player@example.com", "code", j2.b_2.a);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sync = activity.mSaveSync;
        // The game's own save folder: unpacking writes here and packing reads from here, while the
        // zips live under getFilesDir()/feral_drive/Game.
        saves = new File(activity.getExternalFilesDir(null), "feral_app_support/Game");
        saves.mkdirs();
        settle();
    }

    static android.app.Application app()
    {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Lets the UI thread, the task thread, the Drive thread and the licence check finish what was set going. */
    void settle() throws Exception
    {
        // Thirty rounds because work on one queue can post work to another, for example a Drive
        // result whose UI callback starts the next upload. Each pass drains the main looper, waits
        // for an empty task queued behind everything already on sharedExecutor and on the
        // storage's executor, and then idles the host.Start loopers. The casts assume
        // sync.cloudClient is a GoogleDriveStorage whose executor is an ExecutorService; otherwise
        // settle throws ClassCastException.
        for (int i = 0; i < 30; i++)
        {
            ShadowLooper.idleMainLooper();
            TaskExecutor.sharedExecutor.submit(() -> { }).get();
            ((ExecutorService) ((GoogleDriveStorage) sync.cloudClient).executor).submit(() -> { }).get();
            host.Start.idleLoopers();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The save as the activity makes it: its own thread is awaited, then the tasks it started. */
    void save() throws Exception
    {
        // onSaveInstanceState does its work on a new thread. Taking a snapshot of the threads
        // first lets the loop below join only the default-named "Thread-" threads that appeared
        // during the call. Each join is capped at 10 seconds, so a hung thread cannot stall the
        // test for ever.
        List<Thread> before = new ArrayList<>(Thread.getAllStackTraces().keySet());
        activity.onSaveInstanceState(new Bundle());
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
                thread.join(10000);
        }
        settle();
    }

    /**
     * Adds one record to s3.a_2.store under id. A null zip makes a folder record; otherwise the
     * record gets the zip bytes, an ETAG property equal to the zip's own comment and SAVE_TYPE
     * Game, the same properties the upload test checks. parents is a mutable one-element list,
     * because the tests later check it after the code under test has moved the record.
     */
    static void put(String id, String name, String parent, byte[] zip, long time) throws Exception
    {
        t3.a_2 file = new t3.a_2();
        file.id = id;
        file.name = name;
        file.mimeType = zip == null ? s3.a_2.FOLDER : "application/zip";
        file.parents = new ArrayList<>(Collections.singletonList(parent));
        if (zip != null)
            file.appProperties = new HashMap<>(Map.of("ETAG", comment(zip), "SAVE_TYPE", "Game"));
        file.content = zip;
        file.modifiedTime = time;
        s3.a_2.store.put(id, file);
    }

    /**
     * Scans every record for an exact name and returns all matches, so a size check catches a
     * duplicate upload.
     */
    static List<t3.a_2> named(String name)
    {
        List<t3.a_2> found = new ArrayList<>();
        for (t3.a_2 file : s3.a_2.store.values())
            if (file.name.equals(name))
                found.add(file);
        return found;
    }

    static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()));
    }

    static void write(File file, String text) throws Exception
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    /**
     * The name holds a quote and a backslash to show that such characters pass unchanged into both
     * the zip path and the record name. The first save uploads once and stores the zip comment
     * both in the local .etag file and in the ETAG property. A second, unchanged save must keep
     * the same record id. After the file changes, the record is still the only one of that name
     * and carries the new comment.
     */
    @Test
    public void saveUploadsNewAndChangedZipsOnly() throws Exception
    {
        boot(true);
        // Set directly rather than through the startup queue, which this test never runs.
        activity.mStartupComplete = true;
        write(new File(saves, "slot'1\\"), "first");
        save();

        List<t3.a_2> uploaded = named("slot'1\\");
        assertEquals(1, uploaded.size());
        File zip = new File(activity.getFilesDir(), "feral_drive/Game/slot'1\\.zip");
        String hash = Utilities.Files.readZipComment(zip);
        assertEquals(hash, read(new File(saves, "slot'1\\.etag")));
        assertEquals(hash, uploaded.get(0).appProperties.get("ETAG"));
        assertEquals("Game", uploaded.get(0).appProperties.get("SAVE_TYPE"));
        assertArrayEquals(Files.readAllBytes(zip.toPath()), uploaded.get(0).content);
        // The parent chain must be a Game folder whose own parent carries the package name.
        t3.a_2 folder = s3.a_2.store.get(uploaded.get(0).parents.get(0));
        assertEquals("Game", folder.name);
        assertEquals(PACKAGE, s3.a_2.store.get(folder.parents.get(0)).name);

        save();
        // Same content gives the same comment, so no new record appears and the id stays the same.
        assertEquals(uploaded.get(0).id, named("slot'1\\").get(0).id);

        write(new File(saves, "slot'1\\"), "second");
        save();
        List<t3.a_2> replaced = named("slot'1\\");
        assertEquals(1, replaced.size());
        assertFalse(hash.equals(replaced.get(0).appProperties.get("ETAG")));
        // The same zip path was rewritten by the third save, so its comment now holds the new
        // hash.
        assertEquals(Utilities.Files.readZipComment(zip), replaced.get(0).appProperties.get("ETAG"));
    }

    /** A zip as packEntry makes it, of one file with this name and text. */
    byte[] zip(String name, String text) throws Exception
    {
        // The source file sits in the temp folder under exactly the given name, so the zip entry
        // gets that name. Two calls with the same name reuse one temp file, which does no harm
        // because each zip is read into memory before the method returns.
        File source = new File(File.createTempFile("src", "").getParentFile(), name);
        write(source, text);
        File zip = File.createTempFile("zip", ".zip");
        Utilities.Files.zipFiles(zip, new String[] { source.getAbsolutePath() }, null, null, MessageDigest.getInstance("MD5"));
        return Files.readAllBytes(zip.toPath());
    }

    static String comment(byte[] zip) throws Exception
    {
        // readZipComment takes a File, so the bytes are written out first; put uses the result so
        // seeded records carry the ETAG that an upload of the same zip would carry.
        File file = File.createTempFile("zip", ".zip");
        Files.write(file.toPath(), zip);
        return Utilities.Files.readZipComment(file);
    }

    /** The dialog on screen with this body text. */
    FeralCommonDialog asking(int body)
    {
        // Matches on the explanation text, so null means no such dialog is showing; bootAndGrant
        // relies on this to skip the Drive prompt when it does not appear.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment instanceof FeralCommonDialog && activity.getString(body).equals(((FeralCommonDialog) fragment).explanation))
                return (FeralCommonDialog) fragment;
        return null;
    }

    /**
     * Signs in and boots; the licence is granted, and the player agrees to keep saves in Drive
     * and grants the Drive scope, so that the startup queue goes on to the Drive download.
     */
    void bootAndGrant() throws Exception
    {
        boot(true);
        activity.mSyncListener.onGranted(CloudClient.LICENSED);
        settle();
        FeralCommonDialog prompt = asking(R.string.GenericUI_GoogleDrivePermissionRequest_Body);
        if (prompt != null)
        {
            // buttons[0] agrees. The activity then starts a screen for a result, and returning
            // RESULT_OK for that same intent completes the Drive grant.
            prompt.buttons[0].performClick();
            org.robolectric.Shadows.shadowOf(activity).receiveResult(org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
            settle();
        }
    }

    /**
     * Two Game folders sit under one package folder: g1 (time 3) is kept and g2 (time 2) is merged
     * into it, so moved is re-parented to g1 and g2 is removed. Two slot1 records exist: new (time
     * 5) is downloaded and old (time 4) is removed. The store therefore ends as p, g1, new, moved,
     * and each save holds the content of the record that was kept.
     */
    @Test
    public void startupDownloadsChangedSavesMergingFoldersAndDuplicates() throws Exception
    {
        byte[] cloud = zip("slot1", "cloud");
        put("p", PACKAGE, "root", null, 1);
        put("g1", "Game", "p", null, 3);
        put("g2", "Game", "p", null, 2);
        put("old", "slot1", "g1", zip("slot1", "old"), 4);
        put("new", "slot1", "g1", cloud, 5);
        put("moved", "slot2", "g2", zip("slot2", "moved"), 6);
        bootAndGrant();

        assertEquals("cloud", read(new File(saves, "slot1")));
        assertEquals("moved", read(new File(saves, "slot2")));
        assertEquals(Arrays.asList("p", "g1", "new", "moved"), new ArrayList<>(s3.a_2.store.keySet()));
        assertEquals(Collections.singletonList("g1"), s3.a_2.store.get("moved").parents);
    }

    /**
     * The move fails because moved's id is in unreachable. g2 must then survive with its file
     * still under it, rather than being deleted together with a save that never reached g1.
     */
    @Test
    public void failedMoveKeepsTheDuplicateFolderAndItsFiles() throws Exception
    {
        put("p", PACKAGE, "root", null, 1);
        put("g1", "Game", "p", null, 3);
        put("g2", "Game", "p", null, 2);
        put("moved", "slot2", "g2", zip("slot2", "moved"), 4);
        s3.a_2.unreachable.add("moved");
        bootAndGrant();

        assertEquals(Arrays.asList("p", "g1", "g2", "moved"), new ArrayList<>(s3.a_2.store.keySet()));
        assertEquals(Collections.singletonList("g2"), s3.a_2.store.get("moved").parents);
    }

    /**
     * p1 (time 2) is kept over p2 (time 1). p2's Game folder is re-parented to p1 rather than
     * dropped, so the save inside it is still downloaded.
     */
    @Test
    public void duplicatePackageFolderHandsOnItsGameFolder() throws Exception
    {
        put("p1", PACKAGE, "root", null, 2);
        put("p2", PACKAGE, "root", null, 1);
        put("g2", "Game", "p2", null, 3);
        put("s", "slot1", "g2", zip("slot1", "cloud"), 4);
        bootAndGrant();

        assertEquals("cloud", read(new File(saves, "slot1")));
        assertEquals(Arrays.asList("p1", "g2", "s"), new ArrayList<>(s3.a_2.store.keySet()));
        assertEquals(Collections.singletonList("p1"), s3.a_2.store.get("g2").parents);
    }

    /** The storage with its Drive client, after a signed-in boot. */
    GoogleDriveStorage drive() throws Exception
    {
        boot(true);
        GoogleDriveStorage drive = (GoogleDriveStorage) sync.cloudClient;
        // Must succeed because boot signed in; the tests below call DriveFolder and DriveFile
        // directly instead of going through startup.
        assertTrue(drive.ensureSignedIn());
        return drive;
    }

    @Test
    public void listingsReadEveryPage() throws Exception
    {
        GoogleDriveStorage drive = drive();
        byte[] zip = zip("slot", "x");
        put("g", "Game", "root", null, 0);
        put("d", "Dirs", "root", null, 0);
        // i runs up to and including PAGE_SIZE, so each folder gets PAGE_SIZE + 1 children; with a
        // PAGE_SIZE of 100 that is 101. A listing that stops after the first page would return
        // only PAGE_SIZE and fail.
        for (int i = 0; i <= s3.a_2.PAGE_SIZE; i++)
        {
            put("s" + i, "slot" + i, "g", zip, i);
            put("d" + i, "dir" + i, "d", null, i);
        }
        c3.i_2<ArrayList<CloudStorage.CloudFile>> files = drive.new DriveFolder("g", null, "Game").listFiles(null, null);
        c3.i_2<ArrayList<CloudStorage.CloudFolder>> folders = drive.new DriveFolder("d", null, "Dirs").listFolders(null);
        // Both listings complete only after the queues are drained, so results are read after
        // settle.
        settle();
        assertEquals(s3.a_2.PAGE_SIZE + 1, files.l().size());
        assertEquals(s3.a_2.PAGE_SIZE + 1, folders.l().size());
    }

    @Test
    public void firstUploadKeepsItsIdAndFailedDownloadFailsWithoutFile() throws Exception
    {
        GoogleDriveStorage drive = drive();
        put("g", "Game", "root", null, 1);
        File zip = File.createTempFile("zip", ".zip");
        Files.write(zip.toPath(), zip("slot1", "local"));
        GoogleDriveStorage.DriveFile file = drive.new DriveFile(drive.new DriveFolder("g", null, "Game"), "slot1", "etag", "Game");
        file.upload(new SaveSyncUpload() { public File getFile() { return zip; } });
        settle();
        // The DriveFile must take on the id of the record its first upload created.
        assertEquals(named("slot1").get(0).id, file.fileId);

        // With that id unreachable, the download must fail and must not leave a partial zip at
        // entry.cloudPath under getFilesDir().
        s3.a_2.unreachable.add(file.fileId);
        SaveSyncManager.SyncEntry entry = new SaveSyncManager.SyncEntry("feral_drive/Game/slot1.zip", "feral_app_support/Game/slot1", false, null, null);
        c3.i_2<Void> download = file.download(new EntryCallback(sync, entry));
        settle();
        assertFalse(download.p());
        assertFalse(new File(activity.getFilesDir(), entry.cloudPath).exists());
    }

    @Test
    public void matchingEtagSkipsDownload() throws Exception
    {
        byte[] cloud = zip("slot1", "cloud");
        put("p", PACKAGE, "root", null, 1);
        put("g", "Game", "p", null, 2);
        put("f", "slot1", "g", cloud, 3);
        // app() is used because the activity is not built until bootAndGrant.
        File local = new File(app().getFilesDir(), "feral_drive/Game/slot1.zip");
        local.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(local)))
        {
            out.putNextEntry(new ZipEntry("slot1"));
            out.write("kept".getBytes());
            // The local zip carries the cloud record's comment but different content. Startup must
            // treat the equal tags as up to date and unpack the local zip instead of downloading,
            // which is why the save reads "kept".
            out.setComment(comment(cloud));
        }
        bootAndGrant();

        assertEquals("kept", read(new File(saves, "slot1")));
    }

    /**
     * A local save exists but no local zip, so the local copy and the cloud copy differ. Startup
     * leaves the local save untouched and shows the create-or-sync dialog, whose first button is
     * Sync; pressing it replaces the save with the cloud content.
     */
    @Test
    public void differingLocalCopyAsksAndSyncReplacesIt() throws Exception
    {
        byte[] cloud = zip("slot1", "cloud");
        put("p", PACKAGE, "root", null, 1);
        put("g", "Game", "p", null, 2);
        put("f", "slot1", "g", cloud, 3);
        write(new File(app().getExternalFilesDir(null), "feral_app_support/Game/slot1"), "local");
        bootAndGrant();

        assertEquals("local", read(new File(saves, "slot1")));
        FeralCommonDialog ask = asking(R.string.GenericUI_AND_CreateOrSyncSaveProfile_Body);
        assertEquals(activity.getString(R.string.GenericUI_GoogleDriveFileDeletion_SyncButton), ask.buttons[0].getText().toString());
        ask.buttons[0].performClick();
        settle();
        assertEquals("cloud", read(new File(saves, "slot1")));
    }

    @Test
    public void signInTurnedOffSendsNothingAndStartupGoesOn() throws Exception
    {
        // With the UseGoogleSignIn preference off, startup must still reach the pregame fragment,
        // and a later save must neither reach the store nor create the local zip.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("UseGoogleSignIn", false).commit();
        bootAndGrant();
        assertNotNull(activity.mPregameFragment);

        activity.mStartupComplete = true;
        write(new File(saves, "slot1"), "local");
        save();
        assertTrue(s3.a_2.store.isEmpty());
        assertFalse(new File(activity.getFilesDir(), "feral_drive/Game/slot1.zip").exists());
    }

    @Test
    public void conflictModeOneReplacesAndModeTwoOrUnpackWithoutSyncKeeps() throws Exception
    {
        // Not signed in, so no startup download runs and the entry is added by hand.
        // unpackEntries(false) sees that the local and cloud content differ, sets resolutionMode
        // to 2 and keeps the local save; resolveConflict(1) then unpacks the cloud zip over it.
        boot(false);
        File cloud = new File(activity.getFilesDir(), "feral_drive/Game/slot1.zip");
        cloud.getParentFile().mkdirs();
        Files.write(cloud.toPath(), zip("slot1", "cloud"));
        write(new File(saves, "slot1"), "local");
        sync.syncEntries.add(new SaveSyncManager.SyncEntry("feral_drive/Game/slot1.zip", "feral_app_support/Game/slot1", false, null, null));

        sync.unpackEntries(false);
        assertEquals(2, sync.resolutionMode);
        assertEquals("local", read(new File(saves, "slot1")));

        sync.resolveConflict(1);
        assertEquals("cloud", read(new File(saves, "slot1")));
    }

    /**
     * One ordinary entry and two whose names climb out with "..": one into a sibling folder whose
     * name starts with Game, one two levels up. The sibling case matters because a check that only
     * compared the start of the path string would let Game_forum through. Only "inside" may be
     * written.
     */
    @Test
    public void unpackRefusesEntriesLeavingTheFolder() throws Exception
    {
        boot(false);
        File zip = new File(activity.getFilesDir(), "feral_drive/Game/evil.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            out.putNextEntry(new ZipEntry("inside"));
            out.putNextEntry(new ZipEntry("../Game_forum/planted.txt"));
            out.write("x".getBytes());
            out.putNextEntry(new ZipEntry("../../escaped"));
            out.write("x".getBytes());
        }
        sync.syncEntries.add(new SaveSyncManager.SyncEntry("feral_drive/Game/evil.zip", "feral_app_support/Game/evil", false, null, null));
        sync.unpackEntries(true);

        assertTrue(new File(saves, "inside").exists());
        assertFalse(new File(saves.getParentFile(), "Game_forum/planted.txt").exists());
        assertFalse(new File(activity.getExternalFilesDir(null), "escaped").exists());
    }

    /**
     * Files are written in mixed order, but the zip must list them breadth first by relative name:
     * a, then sub/b, then sub/deep/c. The filter drops the skip folder together with its d, and
     * .hidden is also absent from the expected list. The zip comment must also be written next to
     * the folder as dir.etag.
     */
    @Test
    public void directoryPacksBreadthFirstThroughFilter() throws Exception
    {
        boot(false);
        File dir = new File(saves, "dir");
        for (String path : new String[] { "sub/deep/c", "sub/b", "a", "skip/d", ".hidden" })
            write(new File(dir, path), path);
        // The true argument marks dir as a folder entry, and the lambda filters by file name.
        sync.syncEntries.add(new SaveSyncManager.SyncEntry("feral_drive/dir.zip", "feral_app_support/Game/dir", true, file -> !file.getName().equals("skip"), null));
        sync.packEntry(false, 0);

        File zip = new File(activity.getFilesDir(), "feral_drive/dir.zip");
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath())))
        {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                names.add(entry.getName());
        }
        assertEquals(Arrays.asList("a", "sub/b", "sub/deep/c"), names);
        assertEquals(Utilities.Files.readZipComment(zip), read(new File(saves, "dir.etag")));
    }

    @Test
    public void continuationsSeeFailuresAndWaitForInnerTasks() throws Exception
    {
        // One shared instance, so the asserts can check that each task reports this exact
        // exception.
        Exception boom = new Exception("boom");
        List<Exception> failures = new ArrayList<>();
        c3.i_2<String> failed = c3.l_2.c(() -> { throw boom; });
        failed.d(failures::add);
        c3.i_2<String> after = failed.g(task -> task.p() + ":" + task.k().getMessage());
        c3.i_2<String> nested = c3.l_2.c(() -> "x").i(task -> c3.l_2.c(() -> task.l() + "y"));
        c3.i_2<Object> thrown = c3.l_2.c(() -> "x").g(task -> { throw boom; });
        c3.i_2<Object> nestedThrown = c3.l_2.c(() -> "x").i(task -> { throw boom; });
        // Each empty task waits for everything queued on sharedExecutor before it; five rounds
        // also cover work that the earlier work queued in turn.
        for (int i = 0; i < 5; i++)
            TaskExecutor.sharedExecutor.submit(() -> { }).get();

        assertEquals(Collections.singletonList(boom), failures);
        assertEquals("false:boom", after.l());
        assertTrue(after.p());
        assertEquals("xy", nested.l());
        assertFalse(thrown.p());
        assertEquals(boom, thrown.k());
        assertTrue(nestedThrown.o());
        assertFalse(nestedThrown.p());
        assertEquals(boom, nestedThrown.k());
    }
}
