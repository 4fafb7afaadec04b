/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.p8.engine.core;

import com.caucho.quercus.QuercusContext;

/**
 * The versions of the PHP engine that runs the scripts.
 */
public class Version {
	/**
	 * Quercus, asked only for its versions.
	 */
	private static final QuercusContext QUERCUS = new QuercusContext();

	public static String getVersionNumber() {
		return QUERCUS.getVersion();
	}

	public static String getPHPVersion() {
		return QUERCUS.getPhpVersion();
	}
}
