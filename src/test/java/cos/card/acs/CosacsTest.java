/*
 * Runs Cosacs against a socat pseudo-terminal pair: startLine links one end at port and the other
 * at readerLine, and names port in javax.comm.ports so the CommPortIdentifier stub lists it. Tests
 * that need a card start reader.CardReader on readerLine through openWithReader, which waits for
 * its first output line before opening port. stopLine ends the reader, where one was started, and
 * then socat, after each test.
 */
package cos.card.acs;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Cosacs on one end of a socat pseudo-terminal pair; the reader stand-in, where a test starts it,
 * on the other.
 */
public class CosacsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Process socat;
	Process reader;
	String port;
	String readerLine;

	@Before
	public void startLine() throws Exception {
		port = folder.getRoot() + "/port";
		readerLine = folder.getRoot() + "/reader";
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
				"pty,raw,echo=0,link=" + readerLine).start();
		// socat makes the links in the background, so this waits up to 50 times 100 ms (5 seconds)
		// for the reader end and goes on even if it never appears.
		for (int i = 0; i < 50 && !new File(readerLine).exists(); i++)
			Thread.sleep(100);
		System.setProperty("javax.comm.ports", port);
	}

	@After
	public void stopLine() {
		if (reader != null)
			reader.destroy();
		socat.destroy();
	}

	private Cosacs openWithReader(String cardNumber, String memberID) throws IOException {
		reader = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/classes", "reader.CardReader", readerLine, cardNumber, memberID).start();
		// The stand-in prints a line once it is on the line
		new BufferedReader(new InputStreamReader(reader.getInputStream())).readLine();
		Cosacs cosacs = new Cosacs();
		assertEquals("TRUE", cosacs.portOpen(port));
		return cosacs;
	}

	@Test
	public void portOpenAndPortClose() {
		Cosacs cosacs = new Cosacs();
		assertEquals("TRUE", cosacs.portOpen(port));
		assertEquals("TRUE", cosacs.portClose());
		// A path that socat did not link gives FALSE.
		assertEquals("FALSE", new Cosacs().portOpen(folder.getRoot() + "/none"));
	}

	@Test
	public void getCardNumberReadsTheCard() throws IOException {
		Cosacs cosacs = openWithReader("6011000012345678", "<EID>M-00417</EID>");
		assertEquals("6011000012345678", cosacs.getCardNumber());
		cosacs.portClose();
	}

	@Test
	public void getMemberIDReadsEveryRecord() throws IOException {
		Cosacs cosacs = openWithReader("4929000087654321", "<EID>MEMBER-2041-77</EID>");
		assertEquals("MEMBER-2041-77", cosacs.getMemberID());
		cosacs.portClose();
	}

	@Test
	public void getCardNumberWithoutTheNumberFileIsEmpty() throws IOException {
		Cosacs cosacs = openWithReader("", "<EID>M-00417</EID>");
		assertEquals("", cosacs.getCardNumber());
		cosacs.portClose();
	}

	@Test
	public void getMemberIDWithAnEmptyMemberFileIsEmpty() throws IOException {
		Cosacs cosacs = openWithReader("6011000012345678", "");
		assertEquals("", cosacs.getMemberID());
		cosacs.portClose();
	}

	@Test
	public void getMemberIDWithoutTheTagsIsEmpty() throws IOException {
		Cosacs cosacs = openWithReader("6011000012345678", "M-00417");
		assertEquals("", cosacs.getMemberID());
		cosacs.portClose();
	}

	@Test
	public void getCardNumberWithNoReaderIsEmpty() {
		Cosacs cosacs = new Cosacs();
		// No process is on readerLine, so no answers come back to Cosacs.
		cosacs.portOpen(port);
		assertEquals("", cosacs.getCardNumber());
		cosacs.portClose();
	}
}
