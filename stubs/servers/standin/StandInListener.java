/* Brings the stand-in servers up for a JUnit run (tests or the app's start) and down after it. */
package standin;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.File;

public class StandInListener extends RunListener {

	private StandInServer server;

	@Override
	public void testRunStarted(Description description) throws Exception {
		server = new StandInServer(new File(System.getProperty("standin.dir", "target/standin")));
	}

	@Override
	public void testRunFinished(Result result) throws Exception {
		server.stop();
	}
}
