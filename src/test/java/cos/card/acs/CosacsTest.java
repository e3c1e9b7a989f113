package cos.card.acs;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cosacs on one end of a socat pseudo-terminal pair.
 */
public class CosacsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Process socat;
	String port;
	String readerLine;

	@Before
	public void startLine() throws Exception {
		port = folder.getRoot() + "/port";
		readerLine = folder.getRoot() + "/reader";
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
				"pty,raw,echo=0,link=" + readerLine).start();
		for (int i = 0; i < 50 && !new File(readerLine).exists(); i++)
			Thread.sleep(100);
		System.setProperty("javax.comm.ports", port);
	}

	@After
	public void stopLine() {
		socat.destroy();
	}

	@Test
	public void portOpenAndPortClose() {
		Cosacs cosacs = new Cosacs();
		assertEquals("TRUE", cosacs.portOpen(port));
		assertEquals("TRUE", cosacs.portClose());
		assertEquals("FALSE", new Cosacs().portOpen(folder.getRoot() + "/none"));
	}
}
