/* Stand-in for the PHP runtime over Quercus. */
package com.ibm.phpj.xapi;

import com.ibm.phpj.sapi.SAPIException;

/**
 * The output of a PHP runtime.
 */
public interface OutputService {
	void flush() throws SAPIException;
}
