/*
 * Provides the cloud storage backend on Google Drive through the REST client in drive, which
 * ensureSignedIn builds from the last signed-in Google account; folder and file calls need it to
 * be set. Folders and files are inner classes that share this instance's single-thread executor,
 * so their queued Drive calls run one at a time in the order they were submitted. A listing pages
 * through a Drive query made of its filters plus trash and parent clauses, and passes each entry
 * to a FileListener that rebuilds a folder or file object. Files keep their etag and save type as
 * app properties, which buildMetadata writes and FileCollector reads back.
 */
package cloud.alvania;

import android.accounts.Account;
import android.util.ArrayMap;

import c3.l_2;

import com.belrebex.framework.EntryCallback;
import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.SaveSyncManager;
import com.belrebex.framework.SaveSyncUpload;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GoogleDriveStorage extends CloudStorage {

    /**
     * The shared JSON factory passed to the client builder in ensureSignedIn.
     */
    public static final o3.b_2 jsonFactory = p3.a_2.a_3.a;
    public static String restPrefix = "REST:";
    /**
     * A single thread, so queued calls never overlap; for example, a folder delete queued after a
     * file upload runs only after the upload finishes.
     */
    public final Executor executor;
    /**
     * Null until ensureSignedIn succeeds; once it is set, ensureSignedIn returns early without
     * building a new client.
     */
    public s3.a_2 drive;

    // Escapes a value for use inside a quoted Drive query literal.
    static String escapeQueryValue(String value) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again. Example: it's becomes it\'s, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * A null folderId means the folder has not been found or created yet; listings on such a
     * folder return null instead of a task.
     */
    public class DriveFolder extends CloudStorage.CloudFolder {
        public String folderId;

        public DriveFolder(CloudStorage.CloudFolder parent, String name) {
            super(parent, name);
            this.folderId = null;
        }

        /**
         * Used for folders read back from a listing, which already have an id, and for the root
         * folder built by getRoot.
         */
        public DriveFolder(String folderId, CloudStorage.CloudFolder parent, String name) {
            super(parent, name);
            this.folderId = folderId;
        }

        @Override
        public void copyFrom(CloudStorage.CloudFolder source) {
            // The cast expects a folder from this backend's own listing, as resolvePath passes.
            // The parent copied is the folder that ran the listing.
            DriveFolder sourceFolder = (DriveFolder) source;
            folderId = sourceFolder.folderId;
            name = source.name;
            parent = source.parent;
        }

        @Override
        public c3.i_2<Void> createFolder() {
            // The task completes normally even when the create call fails, so the outcome shows
            // only through isCreated.
            return l_2.d(executor, new Callable<Void>() {
                @Override
                public Void call() {

                    t3.a_2 fileMetadata = new t3.a_2();
                    fileMetadata.n(name);
                    fileMetadata.m("application/vnd.google-apps.folder");
                    // A folder without a parent is created with no parents list in its metadata.
                    if (parent != null) {
                        ArrayList<String> parents = new ArrayList<String>();
                        parents.add(((DriveFolder) parent).folderId);
                        fileMetadata.o(parents);
                    }

                    try {
                        fileMetadata.g();
                        t3.a_2 file = drive.new b_2().new a_3(fileMetadata).f();
                    	if (file != null) {
                            // Storing the id here makes isCreated true and lets later listings
                            // under this folder run.
                            folderId = file.j();
                        }
                        else
                        {
                            throw new IOException("Folder creation returned null");
                        }
                    } catch (IOException e) {
                        // On failure the folder is left without an id.
                    }

                    return null;
                }
            });
        }

        @Override
        public c3.i_2<ArrayList<CloudStorage.CloudFile>> listFiles(String type, String name) {
            // With no id there is nothing to query under, so no task is returned at all.
            if (folderId == null) {
                return null;
            }

            final ArrayList<String> filters = new ArrayList<String>();

            if (type != null && type.isEmpty() == false) {
                // Matches files whose SAVE_TYPE app property equals type, the property that
                // buildMetadata writes. Example: type auto adds appProperties has {
                // key='SAVE_TYPE' and value='auto'}.
                filters.add("appProperties has { key='SAVE_TYPE' and value='" + escapeQueryValue(type) + "'}");
            }

            if (name != null && name.isEmpty() == false) {
                // Exact name match, with quotes and backslashes escaped so the name cannot end the
                // literal early.
                filters.add("name = '" + escapeQueryValue(name) + "'");
            }

            // Return a task that will execute the query on a background thread.
            return l_2.d(executor, new Callable<ArrayList<CloudStorage.CloudFile>>() {
                @Override
                public ArrayList<CloudStorage.CloudFile> call() {
                    ArrayList<CloudStorage.CloudFile> files = null;
                    try {

                        files = new ArrayList<CloudFile>();
                        FileCollector collector = new FileCollector(DriveFolder.this, files);
                        queryChildren(DriveFolder.this, filters, "nextPageToken,files(id,name,appProperties)", collector);

                    } catch (IOException e) {
                        // A failure on any page drops what earlier pages collected and yields null
                        // instead of a partial list.
                        files = null;
                    }

                    return files;
                }
            });
        }

        @Override
        public c3.i_2<ArrayList<CloudStorage.CloudFolder>> listFolders(String name) {
            if (folderId == null) {
                return null;
            }

            final ArrayList<String> filters = new ArrayList<String>();

            if (name != null && name.isEmpty() == false) {
                filters.add("name = '" + escapeQueryValue(name) + "'");
            }
            // Always added, so only folders match; with a null or empty name, every child folder
            // under this one matches.
            filters.add("mimeType = 'application/vnd.google-apps.folder'");

            // Return a task that will execute the query on a background thread.
            return l_2.d(executor, new Callable<ArrayList<CloudStorage.CloudFolder>>() {
                @Override
                public ArrayList<CloudStorage.CloudFolder> call() {
                    ArrayList<CloudStorage.CloudFolder> folders = null;
                    try {

                        folders = new ArrayList<CloudStorage.CloudFolder>();
                        FolderCollector collector = new FolderCollector(DriveFolder.this, folders);
                        // Each entry is asked only for id, name and appProperties, plus the page
                        // token that paging needs.
                        queryChildren(DriveFolder.this, filters, "nextPageToken,files(id,name,appProperties)", collector);

                    } catch (IOException e) {
                        e.printStackTrace();
                        folders = null;
                    }

                    return folders;
                }
            });
        }

        @Override
        public void delete() {
            // The delete is queued and not returned, so callers cannot wait for it. A failure only
            // prints a stack trace.
            l_2.d(executor, new Callable<Void>() {
                @Override
                public Void call() {
                    try {
                        drive.new b_2().a(DriveFolder.this.folderId).f();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        }

        @Override
        public c3.i_2<CloudStorage.CloudFolder> getRoot() {
            // Drive accepts the alias root as a folder id, so no request is needed. The returned
            // folder has no parent and an empty name.
            return l_2.c(new Callable<CloudStorage.CloudFolder>() {
                @Override
                public CloudStorage.CloudFolder call() {
                    DriveFolder root = new DriveFolder("root", null, "");
                    return root;
                }
            });
        }

        @Override
        public boolean isCreated() {
            // An empty id counts as not created, just as a null id does.
            return this.folderId != null && this.folderId.isEmpty() == false;
        }

        /**
         * Each filter is wrapped in parentheses and followed by and, so the fixed trash clause
         * closes the chain. With no filters the query starts at the trash clause. Example: filters
         * name = 'saves' and the folder MIME type under id X give (name = 'saves') and (mimeType =
         * …) and (trashed = false) and ('X' in parents).
         */
        private void queryChildren(DriveFolder folder, List<String> filters, String fields, FileListener listener) throws IOException {
            // Join the filters into one query.
            String query = "";

            for (String filter : filters) {
                query += "(" + filter + ")" + " and ";
            }

            // Also filter out the trash.
            query += "(trashed = false)";
            // Also filter by folder.
            query += " and ('" + folder.folderId + "' in parents)";

            // pageToken starts as null for the first page and is replaced from each page's result;
            // the loop ends when a page gives no token.
            String pageToken = null;
            do {
                // Repeat the query until no more pages.
                s3.a_2.b_2.d_2 result = drive.new b_2().new d_2();

                result.r("drive");
                result.o("modifiedTime desc");
                result.n(fields);
                result.p(pageToken);
                result.q(query);
                t3.b_2 fileList = result.f();

                List<t3.a_2> files = fileList.i();
                // A page without a files list passes nothing to the listener, but its token is
                // still followed.
                if (files != null) {
                    for (t3.a_2 file : files) {
                        listener.onFile(file);
                    }
                }

                pageToken = fileList.j();
            } while (pageToken != null);
        }

        /**
         * Gives the collector classes the enclosing instance so they can build inner DriveFolder
         * and DriveFile objects.
         */
        GoogleDriveStorage storage() {
            return GoogleDriveStorage.this;
        }
    }

    /**
     * A null fileId means the file is not on Drive yet. An upload then creates it without deleting
     * anything.
     */
    public class DriveFile extends CloudStorage.CloudFile {
        public String fileId;

        public DriveFile(CloudStorage.CloudFolder parent, String fileName, String etag, String saveType) {
            super(parent, fileName, etag, saveType);
            this.fileId = null;
        }

        public DriveFile(String fileId, CloudStorage.CloudFolder parent, String fileName, String etag, String saveType) {
            super(parent, fileName, etag, saveType);
            this.fileId = fileId;
        }

        @Override
        public void upload(UploadSource source) {
            // The metadata is built on the calling thread, so it records the name, parent, etag
            // and save type as they are at this moment.
            t3.a_2 metadata = buildMetadata(true);

            SaveSyncUpload realSource = (SaveSyncUpload) source;
            // The source is cast to the sync framework's upload type, and its stream is opened
            // here, before the upload is queued.
            l3.e_2 content = new l3.e_2(null, realSource.openInputStream());

            // The upload is queued and not returned, so its outcome shows only through fileId.
            l_2.d(executor, new Callable<Void>() {
                @Override
                public Void call() {
                    try {
                        // Upload a new copy, then remove the previous one.
                        t3.a_2 createdFile = drive.new b_2().new a_3(metadata, content).f();
                        // The delete comes after the create, so a failed upload leaves the
                        // previous copy in place. An exception at either call leaves fileId
                        // unchanged. A file never uploaded has no id and no copy to delete.
                        if (fileId != null) {
                            drive.new b_2().a(fileId).f();
                        }
                        fileId = createdFile.j();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        }

        @Override
        public c3.i_2<Void> moveTo(CloudStorage.CloudFolder target) {
            // parent is switched before the move runs. buildMetadata and the new-parent argument
            // see the target, while oldFolder keeps the id that is passed alongside. A failed move
            // switches parent back and fails the task.
            DriveFolder oldFolder = (DriveFolder) parent;
            parent = target;

            return l_2.d(executor, new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    // Parents are left out of the metadata because the target and old folder ids
                    // are passed separately below.
                    t3.a_2 newFile = buildMetadata(false);
                    try {
                        t3.a_2 updatedFile = drive.new b_2().
                                new e_2(fileId, newFile).
                                o(((DriveFolder) parent).folderId).
                                p(oldFolder.folderId).
                                f();

                        fileId = updatedFile.j();
                    } catch (IOException e) {
                        e.printStackTrace();
                        parent = oldFolder;
                        throw e;
                    }

                    return null;
                }
            });
        }

        @Override
        public c3.i_2<Void> download(DownloadTarget downloadTarget) {
            // The local path is the entry's cloud path under the app's files directory; for
            // example, saves/slot1 maps to filesDir/saves/slot1.
            EntryCallback realTarget = (EntryCallback) downloadTarget;
            SaveSyncManager syncManager = realTarget.manager;
            SaveSyncManager.SyncEntry entry = realTarget.entry;

            OutputStream output = null;
            File realFile = new File(syncManager.activity.getFilesDir(), entry.cloudPath);

            try {
                // Any old local copy is removed first so the download starts from an empty file. A
                // file that cannot be removed stops the preparation with FileNotFoundException.
                if (realFile.exists()) {
                    if (realFile.delete() == false) {
                        throw new FileNotFoundException(realFile.getPath());
                    }
                }

                if (realFile.getParentFile().exists() == false) {
                    if (realFile.getParentFile().mkdirs() == false) {
                        throw new FileNotFoundException();
                    }
                }

                output = new FileOutputStream(realFile, false);
            } catch (IOException e) {
                e.printStackTrace();
                // When the local file cannot be prepared, the host activity is finished and output
                // stays null.
                syncManager.activity.finish();
            }

            final OutputStream target = output;

            // Return a task that will execute the query on a background thread.
            return l_2.d(executor, new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    try {
                        // Download the file contents into the local file.
                        drive.new b_2().new c_2(fileId).p(target);
                        // Closing the stream on success flushes the data before the task
                        // completes.
                        target.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed download fails the task and leaves no partial file behind.
                        target.close();
                        realFile.delete();
                        throw e;
                    }

                    return null;
                }
            });
        }

        @Override
        public void delete() {
            l_2.d(executor, new Callable<Void>() {
                @Override
                public Void call() {
                    try {
                        drive.new b_2().a(DriveFile.this.fileId).f();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        }

        public final t3.a_2 buildMetadata(boolean includeParent) {
            t3.a_2 metadata = new t3.a_2();

            ArrayMap<String, String> props = new ArrayMap<String, String>();
            props.put("ETAG", etag);
            props.put("SAVE_TYPE", saveType);
            metadata.l(props);
            metadata.n(name);

            if (parent != null && includeParent) {
                ArrayList<String> parents = new ArrayList<String>();
                parents.add(((DriveFolder) parent).folderId);
                metadata.o(parents);
            }

            return metadata;
        }

        GoogleDriveStorage storage() {
            return GoogleDriveStorage.this;
        }
    }

    /**
     * Returns false when Google sign-in is disabled, and true at once when a client was built
     * earlier, without checking the account again. Otherwise it needs a last signed-in account
     * that has an Android account, has not expired and passes the hasPermissions check. If any
     * check fails, drive stays null and the method returns false.
     */
    @Override
    public boolean ensureSignedIn() {
        if (this.activity.isGoogleSignInEnabled() == false) {
            return false;
        }

        if (drive != null) {
            return true;
        }

        m3.e_2 transport = new m3.e_2();

        GoogleSignInAccount signedInAccount = null;
        s3.a_2 newDrive = null;

        signedInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        if (this.activity.isGoogleSignInEnabled() && signedInAccount != null &&
                signedInAccount.getAccount() != null && !signedInAccount.isExpired() &&
                GoogleSignIn.hasPermissions(signedInAccount, j2.b_2.a)) {

            // Build the OAuth2 scope string from the space-separated scopes.
            Set<String> scopes = Collections.singleton("https://www.googleapis.com/auth/drive.file");
            e.b_2.b(scopes != null && scopes.iterator().hasNext());
            StringBuilder joinedScopes = new StringBuilder();
            Iterator<String> iterator = scopes.iterator();
            while (iterator.hasNext()) {
                joinedScopes.append(Objects.requireNonNull(iterator.next()));
                if (iterator.hasNext()) {
                    joinedScopes.append(' ');
                }
            }
            // Example: the single Drive file scope gives oauth2: followed by a space and that
            // scope. Spaces appear between scopes only when there are several.
            g3.a_2 scopedCredential = new g3.a_2(activity, "oauth2: " + joinedScopes.toString());

            Account account = signedInAccount.getAccount();
            scopedCredential.c = account != null ? account.name : null;

            s3.a_2.a_3 builder = new s3.a_2.a_3(transport, jsonFactory, scopedCredential);
            builder.f = this.activity.getPackageName();

            newDrive = new s3.a_2(builder);
        }

        // drive is always null at this point, so a failed check leaves it null and the next call
        // tries again.
        this.drive = newDrive;

        if (this.drive == null) {
            return false;
        }

        return true;
    }

    public GoogleDriveStorage(FeralGameActivity app) {
        super(app);

        // Made once per instance, so every folder and file of this storage shares one queue.
        this.executor = Executors.newSingleThreadExecutor();
        this.drive = null;
    }

    /**
     * queryChildren calls this once for each entry, page after page, on the executor thread.
     */
    public interface FileListener {
        void onFile(t3.a_2 file);
    }
}
