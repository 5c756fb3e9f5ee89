/*
 * Keeps a per-service cloud store of folders and files, with a path lookup built on top of the
 * abstract listing, copy, create and delete calls. resolvePath works upward. A folder with no
 * parent first fetches the root, takes it as its parent and runs again. A folder with a parent
 * lists that parent's child folders with its own name and adopts the first match through copyFrom.
 * It then moves the files of any other matches into that match and deletes the extra folders; when
 * nothing matches it creates the folder instead. Folders and files are inner classes, so each one
 * belongs to the storage instance that made it.
 */
package cloud.alvania;

import c3.l_2;

import com.belrebex.framework.FeralGameActivity;

import java.util.ArrayList;

public abstract class CloudStorage {

    /**
     * The host activity given to the constructor; the Drive subclass reads sign-in settings and
     * the package name from it.
     */
    public FeralGameActivity activity;

    /**
     * A folder known only by name and parent until resolvePath or createFolder settles it; a null
     * parent means it still has to be placed under the root.
     */
    public abstract class CloudFolder {
        public String name;
        public CloudFolder parent;

        public CloudFolder(CloudFolder parent, String name) {
            this.name = name;
            this.parent = parent;
        }

        public abstract void delete();

        public abstract boolean isCreated();

        /**
         * Lets this object take on the identity of a folder found by a listing, so the caller's
         * reference becomes the matched folder.
         */
        public abstract void copyFrom(CloudFolder source);

        public abstract c3.i_2<CloudFolder> getRoot();

        public abstract c3.i_2<Void> createFolder();

        /**
         * Each call makes one step. The second call after a root lookup finds parent set and takes
         * the listing branch. Example: a folder named saves with no parent takes the root as its
         * parent, then searches the root's child folders for saves.
         */
        public final c3.i_2<Void> resolvePath() {
            // Get the root folder and query its children.
            if (parent == null) {
                return this.getRoot().i(new c3.a_2<CloudFolder, c3.i_2<Void>>() {
                    @Override
                    public c3.i_2<Void> c(c3.i_2<CloudFolder> result) {
                        if (result.l() != null) {
                            // Setting parent before the recursive call is what sends that call to
                            // the listing branch instead of fetching the root again.
                            parent = result.l();
                            return resolvePath();
                        }
                        else
                        {
                            // Without a root there is nothing to search under, so the step ends
                            // with an empty result and the folder stays as it was.
                            return l_2.c(new EmptyResultTask(this));
                        }
                    }
                });
            }

            // Query the children of our parent by name.
            return parent.listFolders(name).i(new c3.a_2<ArrayList<CloudFolder>, c3.i_2<Void>>() {
                @Override
                public c3.i_2<Void> c(c3.i_2<ArrayList<CloudFolder>> task) {
                    c3.i_2<Void> next = null;

                    // Example: a listing that returns three folders with the same name keeps index
                    // 0 and schedules file moves out of indexes 1 and 2.
                    if (task.p() && task.l() != null && task.l().size() > 0) {
                        CloudFolder.this.copyFrom(task.l().get(0));

                        // We can have multiple folders of the same name in Drive.
                        // We've selected the first so we need remove the rest.
                        ArrayList<CloudFolder> folders = task.l();
                        CloudFolder keep = folders.get(0);

                        // Move any files from the duplicate folders into the one we keep.
                        ArrayList<c3.i_2<Void>> tasks = new ArrayList<c3.i_2<Void>>();

                        if (folders.size() > 1) {
                            for (int index = 1; index < folders.size(); index++) {
                                // No type or name filter is passed, so the listing is not narrowed
                                // by save type or file name.
                                tasks.add(folders.get(index).listFiles(null, null)
                                        .i(new ResolveResultCollector(CloudStorage.this, folders, keep))
                                        .d(new ErrorIgnorer(CloudStorage.this)));
                            }
                        }

                        // Once the moves succeed, delete the duplicate folders.
                        next = l_2.f(tasks).i(new DeleteSiblingsContinuation(CloudStorage.this, folders));
                    } else {
                        // No matching folder was found or the query failed, so create it.
                        next = CloudFolder.this.createFolder();
                    }

                    return next;
                }
            });
        }

        /**
         * type and name narrow the listing; in the Drive version a null or empty value adds no
         * filter.
         */
        public abstract c3.i_2<ArrayList<CloudFile>> listFiles(String type, final String name);

        public abstract c3.i_2<ArrayList<CloudFolder>> listFolders(String name);
    }

    /**
     * etag and saveType travel with the file; the Drive version writes them as app properties and
     * reads them back when listing.
     */
    public abstract class CloudFile {
        public String etag;
        public String name;
        public CloudFolder parent;
        public String saveType;

        public CloudFile(CloudFolder parent, String fileName, String etag, String saveType) {
            this.etag = etag;
            this.saveType = saveType;
            this.name = fileName;
            this.parent = parent;
        }

        public abstract void delete();

        public abstract c3.i_2<Void> moveTo(CloudFolder target);

        public abstract c3.i_2<Void> download(DownloadTarget target);

        public abstract void upload(UploadSource source);
    }

    /**
     * Reports whether the service client is ready; the Drive version builds it on first success
     * and reuses it afterwards.
     */
    public abstract boolean ensureSignedIn();

    public interface DownloadTarget {}

    public interface UploadSource {}

    public CloudStorage(FeralGameActivity activity)
    {
        this.activity = activity;
    }
}
