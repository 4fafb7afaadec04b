/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.sapi;

/**
 * A unit of work run against a PHP runtime.
 */
public interface SAPICommand {
	void doExecuteCommand(RuntimeManager runtime, Object userData)
			throws SAPIException;
}
