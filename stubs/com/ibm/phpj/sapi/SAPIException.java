/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.sapi;

/**
 * A failure of the PHP runtime or of the script that it runs.
 */
public class SAPIException extends Exception {
	public SAPIException(Throwable cause) {
		super(cause);
	}
}
