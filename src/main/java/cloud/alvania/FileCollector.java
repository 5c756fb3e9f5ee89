/*
 * Turns each Drive listing entry into a DriveFile owned by the given folder and adds it to a list
 * shared with listFiles, which returns that list once every page is read. The entry's app
 * properties supply the etag and save type that buildMetadata wrote.
 */
package cloud.alvania;

import java.util.ArrayList;

public class FileCollector implements GoogleDriveStorage.FileListener {
    public final ArrayList<CloudStorage.CloudFile> results;
    public final GoogleDriveStorage.DriveFolder folder;

    @Override
    public void onFile(t3.a_2 file) {
        GoogleDriveStorage.DriveFile rebuilt = folder.storage().new DriveFile(
                file.j(),
                folder,
                file.k(),
                // A folder has no app properties, so it gets no etag or save type.
                file.i() != null ? file.i().get("ETAG") : null,
                file.i() != null ? file.i().get("SAVE_TYPE") : null
        );
        results.add(rebuilt);
    }

    public FileCollector(GoogleDriveStorage.DriveFolder folder, ArrayList<CloudStorage.CloudFile> results) {
        this.folder = folder;
        this.results = results;
    }
}
