/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.xapi;

/**
 * The PHP variables of one scope.
 */
public interface ScriptVariables {
	void set(String name, Object value, int flags);
}
