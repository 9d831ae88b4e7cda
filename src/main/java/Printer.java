/*
 * A printer's values by OID: those sent to it, and those read back from it over USB.
 */
import java.util.Iterator;
import java.util.TreeMap;

import uk.co.westhawk.snmp.stack.*;

public class Printer {

    boolean useSimpleWiz;
    TreeMap vars = new TreeMap();

    public void set(varbind vb) {
	setVarbind(vb.getOid().toString(), vb.getValue());
    }

    public void set(varbind[] vbs) {
	for (int i = 0; i < vbs.length; i++) {
	    set(vbs[i]);
	}
    }

    public void setVarbind(String oid, AsnObject value) {
	vars.put(oid, value);
    }

    public AsnObject getValue(String oid) {
	return (AsnObject)vars.get(oid);
    }

    public void printVars() {
	for (Iterator it = vars.keySet().iterator(); it.hasNext(); ) {
	    String oid = (String)it.next();
	    System.err.println(oid + " : " + vars.get(oid));
	}
    }
}
