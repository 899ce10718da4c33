/*
 * Starts Launcher in a separate JVM with the test class path and a temporary user.home, and
 * collects its merged output. It checks the usage text for help and bad arguments, and that a
 * failing preprocessing run writes its error to Spark.log in that home.
 */
package launch;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private String run(String... args) throws Exception {
		String[] cmd = new String[args.length + 5];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-Duser.home=" + home.getRoot(); // Spark.log goes there
		cmd[2] = "-cp";
		cmd[3] = System.getProperty("java.class.path");
		cmd[4] = Launcher.class.getName();
		System.arraycopy(args, 0, cmd, 5, args.length);
		// Merging stderr into stdout captures the usage text whichever stream it goes to. The
		// output is read to its end before waitFor, and the exit code is not checked.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	public void helpAndUnexpectedArgumentsPrintTheUsage() throws Exception {
		assertTrue(run("-h").contains("java -jar Spark-v1.0.jar -p -a directoryPath (Proprocessing mode)"));
		String out = run("--bogus");
		assertTrue(out.contains("Usage:"));
		assertTrue(out.contains("'--bogus'"));
		out = run("-p", "-x", "-a", "dir");
		assertTrue(out.contains("Unexpected arg: '-x'"));
	}

	@Test
	public void errorsOfARunReachTheLogFile() throws Exception {
		// The folder has no properties.txt, so the run fails and the exception text should reach
		// the log.
		File dir = home.newFolder("analysis", "a1"); // no properties.txt
		run("-p", "-a", dir.getPath());
		String log = Files.readString(new File(home.getRoot(), "Spark.log").toPath());
		assertTrue(log, log.contains("properties.txt (No such file or directory)"));
	}
}
