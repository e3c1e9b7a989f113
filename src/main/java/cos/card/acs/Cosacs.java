/*
 * Talks to a smart card reader over a javax.comm serial port and reads a card number and a member
 * ID from files on the card. Each command is hex text with an XOR checksum, framed by 0x02 and
 * 0x03 bytes and written by formatSend. serialEvent copies the reply into the shared readBuffer,
 * which the caller parses after a 100 ms sleep. Callers must use portOpen first; getCardNumber and
 * getMemberID each run startSession, their selects and reads, then stopSession, and portClose
 * releases the port.
 */
package cos.card.acs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class Cosacs implements Runnable, SerialPortEventListener {

	/**
	 * Reused by openCommPort while it scans the port list; shared by all instances.
	 */
	static CommPortIdentifier portId;
	static Enumeration portList;

	InputStream inputStream;
	OutputStream outputStream;
	SerialPort serialPort;
	Thread readThread;

	/**
	 * Written by the serial event thread and read by formatSend, hence volatile; it is also the
	 * write offset into readBuffer.
	 */
	volatile int numberOfBytesRead = 0;
	/**
	 * Holds one reply at a time; nothing clears it, so bytes past a short reply can remain from an
	 * earlier one.
	 */
	byte[] readBuffer = new byte[300];

	/**
	 * Parses hex pairs and XORs the bytes. For "018000", 0x01 ^ 0x80 ^ 0x00 = 0x81, giving "81"; a
	 * result such as 0x0A becomes "a" and is padded and upper-cased to "0A".
	 */
	private String getChecksum(String commandString) {
		// Convert the hex command string to a byte array
		byte[] bytes = new byte[commandString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(commandString.substring(2 * i,
					2 * i + 2), 16);
		}
		// Compute the checksum as a byte
		byte tempByte = 0;
		for (int i = 0; i < bytes.length; i++) {
			tempByte ^= bytes[i];
		}

		// Convert the check sum into a String
		String tempString = Integer.toHexString(0xFF & tempByte);

		if (tempString.length() == 1)
			tempString = "0" + tempString;
		return tempString.toUpperCase();

	}

	/**
	 * Prefixes "01", appends the checksum and sends the ASCII text between 0x02 and 0x03. "8000"
	 * goes out as 0x02, "01800081", 0x03, which is ten bytes. It returns true only if some reply
	 * bytes arrived within the 100 ms sleep.
	 */
	private boolean formatSend(String strData) {

		// Create the STCP command from the command string
		String stcpCommand = "01" + strData;

		// Resetting the offset makes serialEvent write the new reply from index 0, where callers
		// look for the 0x02 byte.
		numberOfBytesRead = 0;

		// Append STCP checksum to stcpCommand
		stcpCommand += getChecksum(stcpCommand);

		try {
			outputStream = this.serialPort.getOutputStream();
		} catch (IOException e) {
			return false;
		}
		numberOfBytesRead = 0;
		// Send the STCPCommand to the Reader
		byte[] sendValue = stcpCommand.getBytes();
		byte[] temp = new byte[sendValue.length + 2];

		temp[0] = (byte) 0x02;
		System.arraycopy(sendValue, 0, temp, 1, sendValue.length);
		temp[sendValue.length + 1] = (byte) 0x03;
		try {
			outputStream.write(temp, 0, sendValue.length + 2);
		} catch (IOException e) {
			return false;
		}

		try {
			Thread.sleep(100);
		} catch (Exception e) {
			return false;
		}

		if (numberOfBytesRead > 0)
			return true;
		else
			return false;
	}

	private String selectFile(String fileID)
	// Takes the 4-digit hex ID as an argument
	// Returns the JMTR transaction code
	{
		String selectRsp = "";
		String returnValue = "";
		String checksum = "";

		// The file ID is a 4-digit hex ID, so this always sends a fixed-length select command.
		String strData = "A0" + "0800A400" + "0002" + fileID + "00";

		if (formatSend(strData)) {
			// Returns "" if the buffer does not start with 0x02; "D1111" is returned only when
			// formatSend fails.
			if (readBuffer[0] == 0x02) {

				int i = 1;
				// Collects the text up to 0x03; the length bound stops the scan at the end of the
				// buffer if no 0x03 arrived.
				while (i < readBuffer.length && readBuffer[i] != 0x03) {
					selectRsp += (char) readBuffer[i];
					i++;
				}
				checksum += (char) readBuffer[i - 2];
				checksum += (char) readBuffer[i - 1];
				if (checksum.length() == 1)
					checksum = "0" + checksum;
				returnValue = selectRsp.substring(0, i - 2);
				if (checksum.equals(getChecksum(returnValue))) {

					// Characters 2 to 5 hold the reader status and 8 to 11 the card status; both
					// must be "9000" for "D0000", else the first failing status is returned.
					if (returnValue.substring(2, 6).equals("9000")) {
						// Check to see if the true RSP code on Response Bytes

						if (returnValue.substring(8, 12).equals("9000"))
							returnValue = "D0000";
						else
							returnValue = returnValue.substring(8, 12);
					}

					else {
						returnValue = returnValue.substring(2, 6);
					}
				} else {
					returnValue = "D2222"; // Checksum returned is different
				}
			}
		} else {
			returnValue = "D1111";
		}

		return returnValue;
	}

	private String readRecord(String record, String beginLoc, String length) {
		String returnValue = "";
		String checksum = "";
		int dataLength = 0;
		String cardStatus = "";

		// Sends the record number, start position and hex length given by the caller.
		String strData = "A0" + "0600B2" + record + beginLoc + "00" + length;

		if (formatSend(strData)) {

			if (readBuffer[0] == 0x02) {
				int i = 1;
				while (i < readBuffer.length && readBuffer[i] != 0x03) {
					returnValue += (char) readBuffer[i];
					i++;
				}
				checksum += (char) readBuffer[i - 2];
				checksum += (char) readBuffer[i - 1];
				if (checksum.length() == 1)
					checksum = "0" + checksum;
				returnValue = returnValue.substring(0, i - 3);

				cardStatus = returnValue.substring(returnValue.length() - 4,
						returnValue.length());
				// The byte at characters 6 and 7 counts the data plus two status bytes. For "0C",
				// (12 - 2) * 2 = 20 hex characters of data follow position 8.
				dataLength = (Integer.parseInt(returnValue.substring(6, 8), 16) - 2) * 2;

				if (checksum.equals(getChecksum(returnValue))) {

					if (returnValue.substring(2, 6).equals("9000")) {
						// Check to see if the true RSP code on Response Bytes
						if (cardStatus.equals("9000")) {
							returnValue = "D0000"
									+ returnValue.substring(8, 8 + dataLength);

						} else
							returnValue = cardStatus;
					}

					else {
						returnValue = returnValue.substring(2, 6);
					}
				} else {
					returnValue = "D2222"; // Checksum returned is different
				}
			}

		}
		// Stays "" when formatSend fails or the reply lacks a leading 0x02.
		return returnValue;
	}

	public String getCardNumber() {

		String cardNumber;
		String readRecordResponse;
		String selectResponse;

		cardNumber = "";

		if (!startSession())
			return cardNumber;

		// Selects 3F00 and then 0003; any result other than "D0000" ends the call with "".
		selectResponse = selectFile("3F00");
		if (!selectResponse.startsWith("D0000"))
			return "";

		selectResponse = selectFile("0003");
		if (!selectResponse.startsWith("D0000"))
			return "";

		readRecordResponse = readRecord("03", "04", "0A");
		if (readRecordResponse.length() < 5)
			return "";

		if (!"D0000".equals(readRecordResponse.substring(0, 5)))
			return "";

		// The session is stopped only after a successful read; the number is the 16 hex characters
		// after the "D0000" prefix.
		if (!stopSession())
			return cardNumber;

		else
			cardNumber = readRecordResponse.substring(5, 21);

		return cardNumber;
	}

	private String hexToAscii(String hexString) {

		StringBuilder outputstring = new StringBuilder();

		// Stops at length - 1, so an odd trailing character is dropped; "4142" gives "AB".
		for (int index = 0; index < hexString.length() - 1; index += 2) {
			// grab the hex in pairs
			String piece = hexString.substring(index, index + 2);
			// convert hex to decimal
			int decimalCode = Integer.parseInt(piece, 16);
			// convert the decimal to character
			outputstring.append((char) decimalCode);
		}

		return outputstring.toString();
	}

	public String getMemberID() {

		if (!startSession())
			return "";

		String selectResponse;
		String result = "";
		String readbinaryResult;
		String totalEFResult = "";
		selectResponse = selectFile("3F00");

		String memberID;

		if (!selectResponse.startsWith("D0000"))
			return "";

		// The path 3F00, 7F45, 8FA2 must all select before reading.
		selectResponse = selectFile("7F45");
		if (!selectResponse.startsWith("D0000"))
			return "";

		selectResponse = selectFile("8FA2");
		if (!selectResponse.startsWith("D0000"))
			return "";

		readbinaryResult = readRecord("00", "00", "0A");
		if (!readbinaryResult.startsWith("D0000"))
			return "";

		totalEFResult = readbinaryResult.substring(5);
		result = readbinaryResult.substring(0, 5);

		// read till the entire EF is read
		while ("D0000".equals(result)) {
			readbinaryResult = readRecord("00", "02", "0A");

			if (readbinaryResult.length() < 5)
				break;

			result = readbinaryResult.substring(0, 5);
			totalEFResult = totalEFResult.concat(readbinaryResult.substring(5));
		}

		String trimResult = hexToAscii(totalEFResult).trim();

		// The decoded text must contain <EID> and then </EID>, else the member ID is "". The start
		// index includes the opening tag, which is removed at the return.
		if (trimResult.indexOf("<EID>") < 0
				|| trimResult.indexOf("</EID>") < trimResult.indexOf("<EID>")) {
			stopSession();
			return "";
		}
		// For "<EID>123</EID>", the indexes are 0 and 8, giving "<EID>123", and substring(5)
		// returns "123".
		memberID = trimResult.substring(trimResult.indexOf("<EID>"),
				trimResult.indexOf("</EID>"));

		stopSession();

		// remove the <EID> tag
		return memberID.substring(5);

	}

	/**
	 * Reports the result as the strings "TRUE" or "FALSE" rather than a boolean.
	 */
	public String portOpen(String port) {
		if (openCommPort(port)) {
			return "TRUE";
		}
		return "FALSE";
	}

	public String portClose() {
		if (closeCommPort()) {
			return "TRUE";
		}
		return "FALSE";
	}

	private boolean closeCommPort() {
		this.serialPort.close();
		return true;
	}

	/**
	 * Opens the first serial port whose name matches, waiting up to 2000 ms; a port in use or no
	 * match gives false.
	 */
	private boolean openCommPort(String comPort) {

		portList = CommPortIdentifier.getPortIdentifiers();

		while (portList.hasMoreElements()) {
			portId = (CommPortIdentifier) portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if (portId.getName().equals(comPort)) {
					try {
						serialPort = (SerialPort) portId.open("CosmoApp", 2000);
						return true;
					} catch (PortInUseException e) {
						return false;
					}

				}

			}
		}

		return false;
	}

	/**
	 * Stops the timer thread and detaches the listener, then closes both streams; the first
	 * IOException gives false.
	 */
	private boolean stopSession() {
		readThread.stop();

		try {
			serialPort.removeEventListener();
			inputStream.close();
		} catch (IOException e) {
			return false;
		}

		try {
			outputStream.close();
		} catch (IOException e) {
			return false;
		}

		return true;

	}

	/**
	 * Failures while getting the input stream, adding the listener or setting 9600 baud are only
	 * printed, and setup goes on.
	 */
	private boolean startSession() {
		try {
			// open the input stream
			this.inputStream = this.serialPort.getInputStream();
		} catch (IOException e) {
			System.out.println(e);
		}

		try {
			this.serialPort.addEventListener(this);
		} catch (TooManyListenersException e) {
			System.out.println(e);
		}

		// notify of available data
		this.serialPort.notifyOnDataAvailable(true);

		try {
			this.serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		} catch (UnsupportedCommOperationException e) {
			System.out.println(e);
		}
		readThread = new Thread(this);
		readThread.start();

		/* Reading the ATR of the card */
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		String ATR = "";
		// The card's answer and the reply to the passthrough command are joined into ATR, so
		// "9000" can come from either.
		if (readBuffer[0] == 0x02) {
			int i = 1;
			while (i < readBuffer.length && readBuffer[i] != 0x03) {
				ATR += (char) readBuffer[i];
				i++;
			}
		}

		/************* Putting the COS in passthrough mode ************************ */
		formatSend("03020001");

		if (readBuffer[0] == 0x02) {
			int i = 1;
			while (i < readBuffer.length && readBuffer[i] != 0x03) {
				ATR += (char) readBuffer[i];
				i++;
			}
		}

		if (!ATR.contains("9000"))
			return false;

		else {
			// After the switch to 57600 baud, the "8000" reply alone decides the result.
			try {
				serialPort.setSerialPortParams(57600, SerialPort.DATABITS_8,
						SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			} catch (UnsupportedCommOperationException e) {
				return false;
			}
			if (!formatSend("8000"))
				return false;
			ATR = "";
			if (readBuffer[0] == 0x02) {
				int i = 1;
				while (i < readBuffer.length && readBuffer[i] != 0x03) {
					ATR += (char) readBuffer[i];
					i++;
				}
			}
			// Only the reply to "8000" is checked here.
			if (!ATR.contains("9000"))
				return false;
			else
				return true;
		}
	}

	/**
	 * Only sleeps 20 seconds; replies are read in serialEvent on the listener callback, not here.
	 */
	public void run() {
		try {
			Thread.sleep(20000);
		} catch (InterruptedException e) {
			System.out.println(e);
		}
	}

	/**
	 * Ignores every event type except DATA_AVAILABLE.
	 */
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.BI:
			break;
		case SerialPortEvent.OE:
			break;
		case SerialPortEvent.FE:
			break;
		case SerialPortEvent.PE:
			break;
		case SerialPortEvent.CD:
			break;
		case SerialPortEvent.CTS:
			break;
		case SerialPortEvent.DSR:
			break;
		case SerialPortEvent.RI:
			break;
		case SerialPortEvent.DATA_AVAILABLE:
			byte[] chunk = new byte[300];
			try {
				while (inputStream.available() > 0) {
					// Each chunk is capped by the space left in readBuffer, so once 300 bytes are
					// held later bytes are dropped; a -1 read gives a negative count and is
					// skipped.
					int numBytes = inputStream.read(chunk);
					// append the chunk to the shared response buffer
					int count = Math.min(numBytes, this.readBuffer.length
							- numberOfBytesRead);
					if (count > 0) {
						System.arraycopy(chunk, 0, this.readBuffer,
								numberOfBytesRead, count);
						numberOfBytesRead += count;
					}
				}
			} catch (IOException e) {
				System.out.println(e);
			}
			break;
		}

	}

}
