package cloud.alvania;

import c3.l_2;

import java.util.ArrayList;

public class DeleteSiblingsContinuation implements c3.a_2<Void, c3.i_2<Void>> {

    public final ArrayList<CloudStorage.CloudFolder> folders;

    public DeleteSiblingsContinuation(CloudStorage storage, ArrayList<CloudStorage.CloudFolder> folders)
    {
        this.folders = folders;
    }

    @Override
    public c3.i_2<Void> c(c3.i_2<Void> task) {
        // Delete all folders except the first, once every listing and move out of them has
        // succeeded; after a failure the duplicates keep their files.
        if (task.p() == false) {
            return l_2.c(new EmptyResultTask(null));
        }
        return l_2.c(new DeleteSiblingsTask(this));
    }
}
