/*
 * Defines constant names for two permission strings scoped under the com.lanvinor.avegodriver
 * prefix.
 */
package com.lanvinor.avegodriver;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.lanvinor.avegodriver.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="com.lanvinor.avegodriver.permission.MAPS_RECEIVE";
	}
}
