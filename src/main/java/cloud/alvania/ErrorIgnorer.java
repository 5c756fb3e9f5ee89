package cloud.alvania;

public class ErrorIgnorer implements c3.e_2 {
    /**
     * The storage argument is accepted but not kept.
     */
    public ErrorIgnorer(CloudStorage storage) {
    }

    // Failures are ignored here; the cleanup goes on, and DeleteSiblingsContinuation sees the
    // failed step and keeps the duplicate folders.
    @Override
    public void c(Exception e) {
    }
}
