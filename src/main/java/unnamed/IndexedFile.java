/*
 * Pairs a File with an integer id in public, mutable fields.
 */
package unnamed;

import java.io.File;

public final class IndexedFile {

	public File file;
	public int id;

	public IndexedFile(File file, int id) {
		this.file = file;
		this.id = id;
	}
	
}
