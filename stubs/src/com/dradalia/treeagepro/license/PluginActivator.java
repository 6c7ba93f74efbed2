// Stand-in for the product's licence plug-in, which can't be had here: no network licence server.
package com.dradalia.treeagepro.license;

public final class PluginActivator {

	public static String getTpnlsHostName() {
		return null;
	}
}
