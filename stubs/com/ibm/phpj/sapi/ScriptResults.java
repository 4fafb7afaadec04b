/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.sapi;

/**
 * What a script gave back.
 */
public interface ScriptResults {
	Object getReturnValue();
}
