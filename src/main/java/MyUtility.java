/*
 * Conversions of the texts sent to and read from the printer: bytes in a character set, and the
 * hex text the printer takes.
 */
import java.nio.charset.Charset;

import uk.co.westhawk.snmp.stack.AsnOctets;

public class MyUtility {

    public static String getDecodedString(AsnOctets octets, String charset) {
	return new String(octets.getBytes(), Charset.forName(charset));
    }

    public static byte[] getEncodedBytes(String s, String charset) {
	return s.getBytes(Charset.forName(charset));
    }

    public static String stringToHexFormatString(String s) {
	return toHex(getEncodedBytes(s, "UTF-8"));
    }

    public static String stringToWEPHexFormatString(String key) {
	return toHex(getEncodedBytes(key, "US-ASCII"));
    }

    // "192.168.1.20" gives "C0A80114"; anything but four numbers of 0 to 255 throws.
    public static String stringIPToHexFormatString(String ip) {
	String[] part = ip.split("\\.", -1);
	if (part.length != 4) {
	    throw new IllegalArgumentException(ip);
	}
	byte[] b = new byte[4];
	for (int i = 0; i < 4; i++) {
	    int n = Integer.parseInt(part[i]);
	    if (n < 0 || n > 255) {
		throw new IllegalArgumentException(ip);
	    }
	    b[i] = (byte)n;
	}
	return toHex(b);
    }

    static String toHex(byte[] b) {
	StringBuffer hex = new StringBuffer();
	for (int i = 0; i < b.length; i++) {
	    hex.append(String.format("%02X", b[i] & 0xff));
	}
	return hex.toString();
    }
}
