/*
 * Declares the app's cloud-to-device messaging permission name as a constant.
 */
package com.fendanex.mistorneos;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.fendanex.mistorneos.permission.C2D_MESSAGE";
	}
}
