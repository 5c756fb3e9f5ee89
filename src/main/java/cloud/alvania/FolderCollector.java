/*
 * Turns each Drive listing entry into a DriveFolder under the given folder and adds it to the list
 * shared with listFolders, which returns it once paging ends.
 */
package cloud.alvania;

import java.util.ArrayList;

public class FolderCollector implements GoogleDriveStorage.FileListener {
    public final ArrayList<CloudStorage.CloudFolder> results;
    public final GoogleDriveStorage.DriveFolder folder;

    @Override
    public void onFile(t3.a_2 file) {
        GoogleDriveStorage.DriveFolder rebuilt = folder.storage().new DriveFolder(
                file.j(),
                folder,
                file.k()
        );
        results.add(rebuilt);
    }

    public FolderCollector(GoogleDriveStorage.DriveFolder folder, ArrayList<CloudStorage.CloudFolder> results) {
        this.folder = folder;
        this.results = results;
    }
}
