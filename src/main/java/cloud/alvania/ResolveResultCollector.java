package cloud.alvania;

import c3.l_2;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Moves every file of one duplicate folder into listener, the folder kept. The keep parameter
 * receives the full folder list, and folder receives the one kept.
 */
public class ResolveResultCollector implements c3.a_2<ArrayList<CloudStorage.CloudFile>, c3.i_2<Void>> {
    public final ArrayList<CloudStorage.CloudFolder> folders;
    public final CloudStorage.CloudFolder listener;

    public ResolveResultCollector(CloudStorage storage, ArrayList<CloudStorage.CloudFolder> keep, CloudStorage.CloudFolder folder) {
        this.folders = keep;
        this.listener = folder;
    }

    @Override
    public c3.i_2<Void> c(c3.i_2<ArrayList<CloudStorage.CloudFile>> result) {
        ArrayList<c3.i_2<Void>> moveTasks = new ArrayList<c3.i_2<Void>>();

        // A failed or null listing moves nothing and fails this step, as a failed move does, so
        // the duplicate folder is kept.
        if (result.p() == true && result.l() != null) {
            String name = folders.get(0).name;
            for (CloudStorage.CloudFile file : result.l()) {
                moveTasks.add(file.moveTo(listener));
            }
        } else {
            c3.j_2<Void> failure = new c3.j_2<Void>();
            failure.c(new IOException("Listing failed"));
            moveTasks.add(failure.a);
        }

        return l_2.f(moveTasks);
    }
}
