/*
 * Stands in for Sun's javax.comm, which no registry serves: the members that Cosacs calls, with the
 * serial work handed to jSerialComm.
 */
package javax.comm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	/**
	 * The serial ports that jSerialComm finds, by their system paths, then each path listed in the
	 * system property javax.comm.ports.
	 */
	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		List<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort
				.getCommPorts())
			ports.add(new CommPortIdentifier(port.getSystemPortPath()));
		for (String path : System.getProperty("javax.comm.ports", "").split(File.pathSeparator))
			if (!path.isEmpty())
				ports.add(new CommPortIdentifier(path));
		return Collections.enumeration(ports);
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public SerialPort open(String owner, int timeout) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort
				.getCommPort(name);
		if (!port.openPort())
			throw new PortInUseException();
		return new SerialPort(port);
	}
}
