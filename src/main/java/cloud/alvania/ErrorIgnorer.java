package cloud.alvania;

public class ErrorIgnorer implements c3.e_2 {
    /**
     * The storage argument is accepted but not kept.
     */
    public ErrorIgnorer(CloudStorage storage) {
    }

    // Failures are ignored so the cleanup continues to the delete state.
    @Override
    public void c(Exception e) {
    }
}
