package zero.php.p8.sapi;

import com.ibm.phpj.sapi.RuntimeManager;
import com.ibm.phpj.sapi.SAPICommand;
import com.ibm.phpj.sapi.SAPIException;

/**
 * Runs commands against the PHP runtime.
 */
public class PHPInterpreter {
	/**
	 * Sets up a runtime, runs the command against it and ends the runtime,
	 * whatever happens.
	 * 
	 * @param command
	 * @throws SAPIException
	 */
	public void invoke(SAPICommand command) throws SAPIException {
		// The runtime is closed even when the command throws, so each call ends its own runtime.
		try (RuntimeManager runtime = new RuntimeManager()) {
			command.doExecuteCommand(runtime, null);
		}
	}
}
