/*
 * Declares a nested holder class with one string constant naming a custom permission.
 */
package cn.callalin.android.common;

public final class Manifest {
	/**
	 * Permissions
	 */
	public static final class permission {
		public static final String GetuiService="getui.permission.GetuiService";
	}
}
