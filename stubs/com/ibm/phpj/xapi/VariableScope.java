/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.xapi;

/**
 * The scopes of PHP variables.
 */
public enum VariableScope {
	Global, Local
}
