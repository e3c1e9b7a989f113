import cos.card.acs.Cosacs;

/**
 * Reads the card in the reader on the serial port named on the command line.
 */
public class ReadCard {

	public static void main(String[] args) {
		Cosacs cosacs = new Cosacs();
		String opened = cosacs.portOpen(args[0]);
		System.out.println("portOpen: " + opened);
		if ("TRUE".equals(opened)) {
			System.out.println("getCardNumber: " + cosacs.getCardNumber());
			System.out.println("getMemberID: " + cosacs.getMemberID());
			System.out.println("portClose: " + cosacs.portClose());
		}
	}
}
