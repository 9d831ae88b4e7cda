/*
 * The authentication modes a printer supports, from its hex mask of mode bits.
 */
import uk.co.westhawk.snmp.stack.*;

public class AuthInfo {

    // Bit k-1 of the mask, lowest first, tells whether mode k is supported: "FFFFF" is modes 1 to 20.
    public varbind[] setAuthSupportInfo(String hexMask) {
	long mask = Long.parseLong(hexMask, 16);
	varbind[] ret = new varbind[hexMask.length() * 4];
	for (int k = 1; k <= ret.length; k++) {
	    ret[k-1] = new varbind("459341." + k,
				   new AsnInteger((int)((mask >> (k-1)) & 1)));
	}
	return ret;
    }
}
