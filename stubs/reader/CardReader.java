/*
 * Stands in for the serial smart-card reader and its card, which can't be had here: it answers
 * Cosacs's frames on one end of a serial line, such as a socat pseudo-terminal.
 * Usage: java reader.CardReader LINE CARDNUMBER MEMBERFILE, such as "<EID>M-00417</EID>"
 */
package reader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardReader {

	static final byte[] ATR = { 0x3B, 0x02, 0x14, 0x50 };

	// The files in each folder; an EF's records
	Map<String, List<String>> folders = new HashMap<String, List<String>>();
	Map<String, List<byte[]>> records = new HashMap<String, List<byte[]>>();

	String folder = "3F00";
	String ef = "";
	int record = 0;

	// A card with no card number has no number file
	CardReader(String cardNumber, String text) {
		folders.put("3F00", cardNumber.isEmpty() ? Arrays.asList("7F45")
				: Arrays.asList("0003", "7F45"));
		folders.put("7F45", Arrays.asList("8FA2"));

		// The card number's digits, packed two to a byte, start record 3
		List<byte[]> numberRecords = new ArrayList<byte[]>();
		numberRecords.add(new byte[10]);
		numberRecords.add(new byte[10]);
		numberRecords.add(Arrays.copyOf(fromHex(cardNumber), 10));
		records.put("0003", numberRecords);

		List<byte[]> textRecords = new ArrayList<byte[]>();
		for (int i = 0; i < text.length(); i += 10) {
			String piece = text.substring(i, Math.min(i + 10, text.length()));
			textRecords.add(String.format("%-10s", piece).getBytes());
		}
		records.put("8FA2", textRecords);
	}

	static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	 * The answer frame to a command's hex text: "01", reader status "9000", the length byte, the data
	 * and the checksum, between STX and ETX. null when the checksum doesn't match.
	 */
	byte[] answer(String text) {
		byte[] command = fromHex(text);
		byte check = 0;
		for (byte b : command)
			check ^= b;
		if (check != 0)
			return null;

		byte[] data;
		switch (command[1] & 0xFF) {
		case 0x03:
			data = new byte[0];
			break;
		case 0x80:
			data = ATR;
			break;
		case 0xA0:
			data = apdu(Arrays.copyOfRange(command, 3, 3 + command[2]));
			break;
		default:
			return null;
		}

		byte[] reply = new byte[data.length + 5];
		reply[0] = 0x01;
		reply[1] = (byte) 0x90;
		reply[3] = (byte) data.length;
		System.arraycopy(data, 0, reply, 4, data.length);
		for (int i = 0; i < reply.length - 1; i++)
			reply[reply.length - 1] ^= reply[i];

		StringBuilder frame = new StringBuilder("\u0002");
		for (byte b : reply)
			frame.append(String.format("%02X", b));
		return frame.append('\u0003').toString().getBytes();
	}

	/** The card's response data and its two status bytes */
	byte[] apdu(byte[] apdu) {
		if (apdu[1] == (byte) 0xA4) {
			String id = String.format("%02X%02X", apdu[5], apdu[6]);
			if (!id.equals("3F00") && !folders.get(folder).contains(id))
				return fromHex("6A82");
			if (folders.containsKey(id))
				folder = id;
			else {
				ef = id;
				record = 0;
			}
			return fromHex("9000");
		}

		// READ RECORD: P2 04 reads record P1, 00 the first record, 02 the next one
		List<byte[]> efRecords = records.getOrDefault(ef, new ArrayList<byte[]>());
		int number = apdu[3] == 0x04 ? apdu[2] : apdu[3] == 0x00 ? 1 : record + 1;
		if (number < 1 || number > efRecords.size())
			return fromHex("6A83");
		record = number;
		byte[] data = Arrays.copyOf(efRecords.get(number - 1), (apdu[5] & 0xFF) + 2);
		data[data.length - 2] = (byte) 0x90;
		data[data.length - 1] = 0x00;
		return data;
	}

	public static void main(String[] args) throws IOException {
		CardReader reader = new CardReader(args[1], args[2]);
		InputStream in = new FileInputStream(args[0]);
		OutputStream out = new FileOutputStream(args[0]);
		System.out.println("Reader on " + args[0]);

		StringBuilder text = null;
		for (int b = in.read(); b != -1; b = in.read()) {
			if (b == 0x02)
				text = new StringBuilder();
			else if (b == 0x03 && text != null) {
				byte[] frame = reader.answer(text.toString());
				if (frame != null)
					out.write(frame);
				text = null;
			} else if (text != null)
				text.append((char) b);
		}
	}
}
