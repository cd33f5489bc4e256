/*
 * Holds the app's custom permission names as string constants for lookup in code.
 */
package eu.valtavik.mdo;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="eu.valtavik.mdo.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="eu.valtavik.mdo.permission.MAPS_RECEIVE";
	}
}
