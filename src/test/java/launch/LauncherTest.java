package launch;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class LauncherTest {

	private static String run(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = Launcher.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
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
}
