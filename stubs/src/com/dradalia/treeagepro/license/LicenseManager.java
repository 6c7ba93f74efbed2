// Stand-in for the product's licence plug-in, which can't be had here and whose calls are hidden:
// it holds no licence and decodes nothing.
package com.dradalia.treeagepro.license;

public final class LicenseManager {

	/** Boolean.FALSE to every id. */
	public static Object get(int id, Object[] args) {
		return Boolean.FALSE;
	}
}
