/*
 * Deletes every folder after index 0 in the continuation's folder list, so only the folder that
 * resolvePath adopted is left.
 */
package cloud.alvania;

import java.util.concurrent.Callable;

public class DeleteSiblingsTask implements Callable<Void> {
    public final DeleteSiblingsContinuation chain;

    public DeleteSiblingsTask(DeleteSiblingsContinuation chain){
        this.chain = chain;
    }

    @Override
    public Void call() {
        for (int index = 1; index < chain.folders.size(); index++) {
            // Get rid of the remaining obstruction.
            chain.folders.get(index).delete();
        }

        return null;
    }
}
