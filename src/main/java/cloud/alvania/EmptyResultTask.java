/*
 * Ends a step with a null result; its constructor argument is neither kept nor called.
 */
package cloud.alvania;

import java.util.concurrent.Callable;

public class EmptyResultTask implements Callable<Void> {
    public EmptyResultTask(c3.a_2<CloudStorage.CloudFolder, c3.i_2<Void>> stepCallback) {
    }

    @Override
    public Void call() {
        return null;
    }
}
