/*
 * Reduces each progress callback to its message and drops the fraction.
 */
package unnamed;

public abstract class ProgressAdapter implements ProgressListener {

	@Override 
	public final void onProgress(double progress, String message) {
		showMessage(message);
	}
	
	public abstract void showMessage(String message);
	
}
