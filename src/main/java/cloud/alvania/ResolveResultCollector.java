package cloud.alvania;

import c3.l_2;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Moves every file of one duplicate folder into keep, the folder kept. folders holds the full
 * folder list.
 */
public class ResolveResultCollector implements c3.a_2<ArrayList<CloudStorage.CloudFile>, c3.i_2<Void>> {
    public final ArrayList<CloudStorage.CloudFolder> folders;
    public final CloudStorage.CloudFolder keep;

    public ResolveResultCollector(CloudStorage storage, ArrayList<CloudStorage.CloudFolder> folders, CloudStorage.CloudFolder keep) {
        this.folders = folders;
        this.keep = keep;
    }

    @Override
    public c3.i_2<Void> c(c3.i_2<ArrayList<CloudStorage.CloudFile>> result) {
        ArrayList<c3.i_2<Void>> moveTasks = new ArrayList<c3.i_2<Void>>();

        // A failed or null listing moves nothing and fails this step, as a failed move does, so
        // the duplicate folder is kept.
        if (result.p() == true && result.l() != null) {
            for (CloudStorage.CloudFile file : result.l()) {
                moveTasks.add(file.moveTo(keep));
            }
        } else {
            c3.j_2<Void> failure = new c3.j_2<Void>();
            failure.c(new IOException("Listing failed"));
            moveTasks.add(failure.a);
        }

        return l_2.f(moveTasks);
    }
}
