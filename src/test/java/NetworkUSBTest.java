/*
 * Tests of the network search as the window runs it (through the stand-in printer, in dummy mode,
 * cancelled, printer unreachable) and of the rules refleshNetwork and getFindResult list by.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.Before;
import org.junit.Test;

import uk.co.westhawk.snmp.stack.*;

/**
 * Each test builds a fresh SetupWiz with the default settings, whose USBPort plays a printer from
 * its properties file. The upper tests run page.runSearch as the Search button would and check
 * rows, indlist, the selection and Next. The lower tests fill NetworkUSB's fields directly or
 * reach private methods by reflection, so that one rule is checked alone. setUp shortens the
 * search wait and sets the port's ScanTime, so the first read after a scan starts is not ready.
 */
public class NetworkUSBTest {

    SetupWiz app;
    WizContents page;

    @Before
    public void setUp() throws Exception {
	// This static persists between tests, and one test sets it true, so it is reset before every
	// test.
	SetupWizard.dummySequence = false;
	app = new SetupWiz(null);
	page = app.contents[3];
	// The scan outlasts the first wait, so the first read is "not ready".
	new NetworkUSB(app, null, null).setSearchWait(200);
	// 350 ms exceeds the 200 ms wait set just above.
	app.usb.printer.setProperty("ScanTime", "350");
    }

    // The page's rows as "name|channel|mode|icon"
    List rows() {
	Vector rows = new Vector();
	for (int r = 0; r < page.model.getRowCount(); r++) {
	    // The signal column is compared by the ImageIcon's description, its picture file name.
	    rows.add(page.model.getValueAt(r, 0) + "|" + page.model.getValueAt(r, 1) + "|"
		     + page.model.getValueAt(r, 2) + "|"
		     + ((ImageIcon)page.model.getValueAt(r, 3)).getDescription());
	}
	return rows;
    }

    @Test
    public void searchListsThePrintersNetworks() {
	assertEquals(NetworkUSB.NetStatusNoErr, page.runSearch());
	assertEquals(Arrays.asList("1HomeNet|6|802.11b/g|wavepower03.gif",
				   "1LongPass|1|802.11b/g/n|wavepower04.gif",
				   "1OldWep|3|802.11b|wavepower01.gif",
				   "1HexWep|4|802.11g|wavepower02.gif",
				   "1CorpLeap|9|802.11g|wavepower02.gif",
				   "1CorpPeap|36|802.11n|wavepower03.gif",
				   "2Cafe|11|Unknown|wavepower04.gif"), rows());
	// Scan positions 1 and 2 were read but got no row.
	assertEquals(Arrays.asList(0, 3, 4, 5, 6, 7, 8), page.indlist);
	assertEquals(0, page.table.getSelectedRow());
	assertTrue(page.p07jButton1.isEnabled());
    }

    @Test
    public void dummySearchListsTheSettingsNetworks() {
	SetupWizard.dummySequence = true;
	assertEquals(NetworkUSB.NetStatusNoErr, page.runSearch());
	assertEquals(Arrays.asList("1Office|11|802.11b/g|wavepower04.gif",
				   "2Lobby|6|802.11b/g/n|wavepower02.gif"), rows());
	assertTrue(page.p07jButton1.isEnabled());
    }

    @Test
    public void cancelEndsTheSearchCancelled() {
	// runSearch blocks in the modal dialog, so another thread polls the windows until the progress
	// dialog shows and then clicks its component 1, the Cancel button.
	new Thread() {
	    public void run() {
		while (true) {
		    Window[] w = Window.getWindows();
		    for (int i = 0; i < w.length; i++) {
			if (w[i] instanceof JDialog && w[i].isShowing()) {
			    ((JButton)((JDialog)w[i]).getContentPane().getComponent(1)).doClick();
			    return;
			}
		    }
		    Thread.yield();
		}
	    }
	}.start();
	assertEquals(NetworkUSB.NetStatusCancel, page.runSearch());
    }

    @Test
    public void unreachablePrinterEmptiesTheList() {
	// The first search fills the list, so an empty list after the failed one shows that failure
	// clears earlier rows.
	page.runSearch();
	app.usb.printer.setProperty("Connected", "false");
	assertEquals(NetworkUSB.NetStatusCommErr, page.runSearch());
	assertEquals(0, page.model.getRowCount());
	assertFalse(page.p07jButton1.isEnabled());
    }

    @Test
    public void refleshNetworkSkipsSetupRepeatsAndBadRows() {
	NetworkUSB net = new NetworkUSB(app, null, null);
	// These fields are filled in place of startSearch, so that refleshNetwork reads the values set
	// below.
	net.dev = app.currentDevice;
	net.model = page.model;
	net.indlist = page.indlist;
	net.table = page.table;
	// name, comm mode, mode, level
	Object[][] scan = {
	    { "A", 1, 4, 4 }, { "SETUP", 1, 1, 1 }, { "A", 2, 1, 1 }, { "B", 1, 1, -1 },
	    { "C", 2, 5, 0 }
	};
	for (int n = 1; n <= scan.length; n++) {
	    Object[] s = scan[n-1];
	    app.currentDevice.setVarbind("458848." + n, new AsnOctets((String)s[0]));
	    app.currentDevice.setVarbind("458850." + n, new AsnInteger((Integer)s[1]));
	    app.currentDevice.setVarbind("458849." + n, new AsnInteger((Integer)s[2]));
	    app.currentDevice.setVarbind("458852." + n, new AsnInteger((Integer)s[3]));
	    app.currentDevice.setVarbind("458851." + n, new AsnInteger(n));
	}
	// Declares the scan count that refleshNetwork reads.
	app.currentDevice.setVarbind("222222.0", new AsnInteger(scan.length));
	net.refleshNetwork();
	// A stays, with prefix 1 from comm mode 1, channel 1, mode 4 shown as Unknown, and level 4.
	// SETUP, the second A and B (level -1) are dropped. C has comm mode 2, channel 5, mode 5 shown
	// as 802.11n, and level 0.
	assertEquals(Arrays.asList("1A|1|Unknown|wavepower04.gif",
				   "2C|5|802.11n|wavepower01.gif"), rows());
	// Rows keep the 0-based scan positions of A and C.
	assertEquals(Arrays.asList(0, 4), page.indlist);
    }

    @Test
    public void getFindResultWaitsThenFailsOnError() throws Exception {
	NetworkUSB net = new NetworkUSB(app, null, null);
	net.setSearchWait(20);
	Method getFindResult = NetworkUSB.class.getDeclaredMethod("getFindResult");
	getFindResult.setAccessible(true);

	// never ready: three tries, status untouched and no count
	getFindResult.invoke(net);
	// No scan was started on this port, so every read is not ready. After its tries the status
	// stays NoErr and no count is written.
	assertEquals(NetworkUSB.NetStatusNoErr, net.getStatus());
	assertNull(app.currentDevice.getValue("222222.0"));

	app.usb.printer.setProperty("Connected", "false");
	getFindResult.invoke(net);
	assertEquals(NetworkUSB.NetStatusCommErr, net.getStatus());
	// A link failure sets CommErr and records a count of 0.
	assertEquals("0", app.currentDevice.getValue("222222.0").toString());
    }

    @Test
    public void decodeToPrinterKeepsGoodValuesOnly() {
	NetworkUSB net = new NetworkUSB(app, null, null);
	Printer p = net.decodeToPrinter(new varbind[] {
	    new varbind("458848.1", new AsnOctets("Home")), new varbind("222222.0", new AsnInteger(1))
	});
	assertEquals("Home", p.getValue("458848.1").toString());
	assertEquals("1", p.getValue("222222.0").toString());
	// A single AsnNull value makes the whole result null.
	assertNull(net.decodeToPrinter(new varbind[] { new varbind("458848.1", new AsnNull()) }));
    }
}
