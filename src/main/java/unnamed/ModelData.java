package unnamed;

/**
 * Groups x, y and z coordinate arrays with a float UV array, kept without copying.
 */
public final class ModelData {

	public float[][] uvs;
	public int[] zs;
	public int[] xs;
	public int[] ys;
	public ModelData(int[] xs, int[] ys, int[] zs, float[][] uvs) {
		this.xs = xs;
		this.ys = ys;
		this.zs = zs;
		this.uvs = uvs;
	}


}
