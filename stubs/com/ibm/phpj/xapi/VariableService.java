/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.xapi;

/**
 * The variables of a PHP runtime.
 */
public interface VariableService {
	ScriptVariables getVariables(VariableScope scope);
}
