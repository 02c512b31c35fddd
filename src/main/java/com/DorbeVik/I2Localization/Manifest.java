/*
 * Exposes one permission name as a compile-time string constant, grouped under the nested
 * permission class.
 */
package com.DorbeVik.I2Localization;

public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "com.example.game.permission.C2D_MESSAGE";
	}
}
