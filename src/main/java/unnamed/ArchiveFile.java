package unnamed;

public final class ArchiveFile
{
	public ArchiveFile(final int id)
	{
		this.id = id;
	}

	/**
	 * Wraps raw bytes as file 0 with name -1, as used for single-file groups.
	 */
	public ArchiveFile(final byte[] data)
	{
		this(0, data, -1);
	}

	public ArchiveFile(final int id, final byte[] data, final int name)
	{
		this.id = id;
		this.data = data;
		this.name = name;
	}

	public final ArchiveFile copy()
	{
		// Only the data array is cloned, and a file without data stays without; the id and name
		// are plain ints.
		return new ArchiveFile(this.id, this.data == null ? null : this.data.clone(), this.name);
	}

	private int id;

	public int name;

	public byte[] data;

	public final int getId()
	{
		return this.id;
	}

	@Override
	public final String toString()
	{
		return "File " + this.id;
	}

}
