/*
 * Stands in for Sun's javax.comm, which no registry serves: the members that Cosacs calls, with the
 * serial work handed to jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort {

	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
	public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

	private final com.fazecast.jSerialComm.SerialPort port;
	private SerialPortEventListener listener;

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
	}

	// jSerialComm's streams leave the port open when they are closed; close() closes it.
	public InputStream getInputStream() throws IOException {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return port.getOutputStream();
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		if (!port.setComPortParameters(baudRate, dataBits, stopBits, parity))
			throw new UnsupportedCommOperationException();
	}

	public void addEventListener(SerialPortEventListener listener)
			throws TooManyListenersException {
		if (this.listener != null)
			throw new TooManyListenersException();
		this.listener = listener;
	}

	public void removeEventListener() {
		port.removeDataListener();
		listener = null;
	}

	public void notifyOnDataAvailable(boolean on) {
		if (!on)
			port.removeDataListener();
		else
			port.addDataListener(new SerialPortDataListener() {
				public int getListeningEvents() {
					return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
				}

				public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
					// The listener gets an event holding only the type DATA_AVAILABLE and no
					// source port, whereas javax.comm events carry the port as their source.
					listener.serialEvent(new SerialPortEvent(SerialPortEvent.DATA_AVAILABLE));
				}
			});
	}

	public void close() {
		port.closePort();
	}
}
