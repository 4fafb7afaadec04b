/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.xapi;

/**
 * The services of a PHP runtime.
 */
public interface RuntimeServices {
	OutputService getOutputService();

	VariableService getVariableService();
}
