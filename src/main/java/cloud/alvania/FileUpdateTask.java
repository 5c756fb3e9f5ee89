package cloud.alvania;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Stores the id returned for the new item in file.fileId. An IOException leaves fileId unchanged
 * and fails the task.
 */
public class FileUpdateTask implements Callable<Void> {
    public final GoogleDriveStorage.DriveFile file;
    public final t3.a_2 metadata;
    public final l3.e_2 content;

    public FileUpdateTask(GoogleDriveStorage.DriveFile file, t3.a_2 metadata, l3.e_2 content)
    {
        this.file = file;
        this.metadata = metadata;
        this.content = content;
    }

    @Override
    public Void call() throws IOException {
        try {
            t3.a_2 updatedFile = file.storage().drive.new b_2().new a_3(metadata, content).f();

            metadata.g();

            file.fileId = updatedFile.j();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return null;
    }
}
