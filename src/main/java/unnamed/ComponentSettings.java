/*
 * Pair of int values, permission and setting, that equals compares field by field.
 */
package unnamed;

public class ComponentSettings {

	public int permission;

	public int setting;

	public ComponentSettings() {
		this(0, 0);
	}

	public ComponentSettings(int permission, int setting) {
		this.permission = permission;
		this.setting = setting;
	}

	/**
	 * Takes bits 11 to 17 of permission: 0x1800 gives 3.
	 */
	public static int getOptionType(int permission) {
		return permission >> 11 & 0x7F;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ComponentSettings)) {
			return false;
		}

		ComponentSettings settings = (ComponentSettings) obj;

		if (this.permission == settings.permission && this.setting == settings.setting) {
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return "Component settings[permission=" + permission + ", setting=" + setting + "]";
	}

}
