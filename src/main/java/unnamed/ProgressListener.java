package unnamed;

/**
 * Receives the progress of a long task.
 */
public interface ProgressListener {

    /**
     * @param progress the part done, from 0 to 1.
     * @param message  what is being done.
     */
    void onProgress(double progress, String message);
}
