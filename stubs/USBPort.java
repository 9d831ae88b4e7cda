/*
 * Stand-in for the USB link to the printer, a device these machines lack. It plays a printer
 * whose radio sees the networks in a properties file named by the system property usbport.file
 * (stubs/printer.properties when unset, which describes the keys).
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import uk.co.westhawk.snmp.stack.*;

public class USBPort {

    // A network's numbers in the file, read back from the scan under 458849.n to 458854.n
    static final String[] Field = { "Mode", "CommMode", "Channel", "Level", "Auth", "Encrypt" };

    SetupWiz app;
    Properties printer = new Properties();
    long scanStart = -1;
    int result = 0;

    USBPort(SetupWiz app) throws IOException {
	this.app = app;
	FileInputStream in =
	    new FileInputStream(System.getProperty("usbport.file", "stubs/printer.properties"));
	printer.load(in);
	in.close();
    }

    // Mode 0 sends a request: 458845 starts a scan, 458865 has the printer try to join. Mode 5
    // reads the scan (request 111111) or the join's result (458867) into app.currentDevice.
    public int SendPJL(Printer request, int mode) {
	if (!"true".equals(printer.getProperty("Connected"))) {
	    return -2;
	}
	if (mode == 0) {
	    if (request.getValue("458845") != null) {
		scanStart = System.currentTimeMillis();
	    }
	    if (request.getValue("458865") != null) {
		result = joins(request) ? 1 : 2;
	    }
	    return 0;
	}
	Printer dev = app.currentDevice;
	if (request.getValue("111111") == null) {
	    dev.setVarbind("458867", new AsnInteger(result));
	    return 3;
	}
	if (scanStart < 0 || System.currentTimeMillis() - scanStart
	    < Long.parseLong(printer.getProperty("ScanTime"))) {
	    return 2;
	}
	int n;
	for (n = 1; get("Name", n) != null; n++) {
	    dev.setVarbind("458848." + n, new AsnOctets(
		MyUtility.getEncodedBytes(get("Name", n), app.conf.get("CharacterSet"))));
	    for (int f = 0; f < Field.length; f++) {
		dev.setVarbind("4588" + (49 + f) + "." + n,
			       new AsnInteger(Integer.parseInt(get(Field[f], n))));
	    }
	}
	dev.setVarbind("222222.0", new AsnInteger(n - 1));
	return 1;
    }

    // Whether a network has the sent name and, unless associate is 5 (simple setup, where only
    // the password 459288 counts), the sent authentication, encryption and credential.
    boolean joins(Printer req) {
	int associate = ((AsnInteger)req.getValue("458865")).getValue();
	for (int n = 1; get("Name", n) != null; n++) {
	    int auth = Integer.parseInt(get("Auth", n));
	    int enc = Integer.parseInt(get("Encrypt", n));
	    String want = "";
	    String got = "";
	    if (associate == 5) {
		want = get("Key", n);
		got = sent(req, "459288");
	    } else if (!new AsnInteger(auth).equals(req.getValue("458881"))
		       || !new AsnInteger(enc).equals(req.getValue("458880"))) {
		continue;
	    } else if (auth == 2 || (auth == 1 && enc == 2)) {
		want = get("Key", n);
		got = sent(req, "458889.1");
	    } else if (auth == 3) {
		want = get("Key", n);
		got = sent(req, "458890");
	    } else if (auth == 7 || auth == 13 || auth == 15 || auth == 16 || auth == 17) {
		want = get("UserId", n) + "\n" + get("Password", n);
		got = sent(req, "459377") + "\n" + sent(req, "459378");
	    }
	    if (got.equals(want) && sent(req, "458877").equals(get("Name", n))) {
		return true;
	    }
	}
	return false;
    }

    // The text sent as hex under oid, or cut in two under oid.0 and oid.1 with "=" marks.
    String sent(Printer req, String oid) {
	String hex = octets(req, oid);
	if (hex.length() == 0) {
	    hex = (octets(req, oid + ".0") + octets(req, oid + ".1")).replace("=", "");
	}
	byte[] b = new byte[hex.length() / 2];
	for (int i = 0; i < b.length; i++) {
	    b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
	}
	return new String(b, StandardCharsets.UTF_8);
    }

    String octets(Printer req, String oid) {
	AsnObject value = req.getValue(oid);
	return (value == null) ? "" : new String(((AsnOctets)value).getBytes());
    }

    String get(String key, int n) {
	return printer.getProperty(key + n);
    }
}
