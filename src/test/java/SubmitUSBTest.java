/*
 * Tests of sending the chosen network's settings as the window does it, judged by the stand-in
 * printer, and of the fields setSendData sends and the answers getSettingResult reads.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import uk.co.westhawk.snmp.stack.*;

/**
 * setUp runs a real search on a fresh wizard with the waits cut down, so every test starts from
 * the listed networks. submit selects a row and calls page.submit as Next would. sent() rebuilds
 * the list that setSendData makes from app.currentDevice into a Printer, so single OIDs can be
 * checked; those keys lack the trailing ".0" the page stored. The port decides whether a join
 * succeeds by comparing the sent values with its network file.
 */
public class SubmitUSBTest {

    SetupWiz app;
    WizContents page;

    @Before
    public void setUp() throws Exception {
	SetupWizard.dummySequence = false;
	app = new SetupWiz(null);
	page = app.contents[3];
	new NetworkUSB(app, null, null).setSearchWait(10);
	app.usb.printer.setProperty("ScanTime", "0");
	Field wait = SubmitUSB.class.getDeclaredField("SettingWait");
	wait.setAccessible(true);
	// SettingWait is a private static field, so it is set on a null instance.
	wait.setInt(null, 20);
	page.runSearch();
    }

    // Sends row r of the list with the typed key, user id, password, server id, IP address,
    // subnet mask and gateway.
    int submit(int r, String text, boolean simple) {
	page.table.setRowSelectionInterval(r, r);
	// The -1 keeps trailing empty fields, so "homepass1,,,,,," gives the seven texts that
	// page.submit indexes up to text[6].
	return page.submit(text.split(",", -1), simple);
    }

    // What setSendData makes of the last submit, by OID
    Printer sent() throws Exception {
	// Null dialog and bar are given; app and dev are filled directly, so setSendData can run
	// without startSubmit.
	SubmitUSB sub = new SubmitUSB(null, null);
	sub.app = app;
	sub.dev = app.currentDevice;
	Method setSendData = SubmitUSB.class.getDeclaredMethod("setSendData");
	setSendData.setAccessible(true);
	Printer p = new Printer();
	p.set((varbind[])((ArrayList)setSendData.invoke(sub)).toArray(new varbind[0]));
	return p;
    }

    @Test
    public void printerJoinsWithTheRightKeyOnly() {
	assertEquals(SubmitUSB.SubmitStatusLinkOK, submit(0, "homepass1,,,,,,", false));
	// A wrong key leaves the printer unjoined, and a lost link gives CommErr.
	assertEquals(SubmitUSB.SubmitStatusLinkFailed, submit(0, "homepass2,,,,,,", false));
	app.usb.printer.setProperty("Connected", "false");
	assertEquals(SubmitUSB.SubmitStatusCommErr, submit(0, "homepass1,,,,,,", false));
    }

    @Test
    public void eachKindOfNetworkReachesThePrinter() throws Exception {
	String longKey = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ0";
	assertEquals(SubmitUSB.SubmitStatusLinkOK, submit(1, longKey + ",,,,,,", false));
	// The 63-character key is 126 hex characters. Part 1 holds "=" followed by the hex from
	// position 95 on.
	assertEquals("=" + MyUtility.stringToHexFormatString(longKey).substring(95),
		     sent().getValue("458890.1").toString());
	assertEquals(SubmitUSB.SubmitStatusLinkOK, submit(2, "abcde,,,,,,", false));
	assertEquals(SubmitUSB.SubmitStatusLinkOK, submit(3, "0123456789,,,,,,", false));
	// A 10-character key is neither 5 nor 13 long, so 2 is sent.
	assertEquals("2", sent().getValue("458888.1").toString());
	assertEquals(SubmitUSB.SubmitStatusLinkOK, submit(4, ",leapuser,leappass,,,,", false));
	assertEquals(SubmitUSB.SubmitStatusLinkOK, submit(5, ",peapuser,peappass,A5,,,", false));
	assertEquals("0xA5", sent().getValue("459338").toString());
	assertEquals(SubmitUSB.SubmitStatusLinkOK, submit(0, "homepass1,,,,,,", true));
	assertEquals("5", sent().getValue("458865").toString());
	// A simple send carries 5 under 458865 and omits 458881.
	assertNull(sent().getValue("458881"));
    }

    @Test
    public void staticAddressSendsEachValidField() throws Exception {
	assertEquals(SubmitUSB.SubmitStatusLinkOK,
		     submit(0, "homepass1,,,,192.168.1.20,255.255.255.x,192.168.1.1", false));
	Printer p = sent();
	assertEquals("7", p.getValue("458970.2").toString());
	assertEquals("C0A80114", p.getValue("458967.2").toString());
	assertNull(p.getValue("458968.2"));
	assertEquals("C0A80101", p.getValue("458969.2").toString());
	assertEquals("1", p.getValue("458865").toString());
    }

    @Test
    public void eapFastSendsUserAndProvisioningButNoPassword() throws Exception {
	submit(5, ",fastuser,fastpass,,,,", false);
	// Replaces the stored authentication with 17 after the send, so that setSendData builds from
	// that value.
	app.currentDevice.setVarbind("458881.0", new AsnInteger(17));
	Printer p = sent();
	assertEquals(MyUtility.stringToHexFormatString("fastuser"), p.getValue("459377").toString());
	assertEquals("1", p.getValue("459340").toString());
	assertEquals("1", p.getValue("459339").toString());
	// The user id is sent with 459340 and 459339 at 1, but no password is sent.
	assertNull(p.getValue("459378"));
    }

    @Test
    public void getSettingResultWaitsForTheJoinOrFails() throws Exception {
	SubmitUSB sub = new SubmitUSB(null, null);
	sub.app = app;
	sub.dev = app.currentDevice;
	Method getSettingResult = SubmitUSB.class.getDeclaredMethod("getSettingResult");
	getSettingResult.setAccessible(true);

	// The printer answers 0, still trying, to every poll.
	getSettingResult.invoke(sub);
	// No join request has reached this port, so every poll reads result 0 and the send ends as
	// LinkFailed.
	assertEquals(SubmitUSB.SubmitStatusLinkFailed, sub.getStatus());

	// It joins the open network Cafe once the first poll has read 0.
	final Printer join = new Printer();
	join.setVarbind("458865", new AsnInteger(1));
	join.setVarbind("458877", new AsnOctets(MyUtility.stringToHexFormatString("Cafe")));
	join.setVarbind("458881", new AsnInteger(1));
	join.setVarbind("458880", new AsnInteger(1));
	// Clearing 458867 lets the thread below wait for the first poll, which writes it.
	app.currentDevice.setVarbind("458867", null);
	new Thread() {
	    public void run() {
		while (app.currentDevice.getValue("458867") == null) {
		    Thread.yield();
		}
		// Sends an open-network join for Cafe, with authentication 1 and encryption 1. It needs no
		// credential, so the port's result becomes 1.
		app.usb.SendPJL(join, 0);
	    }
	}.start();
	getSettingResult.invoke(sub);
	assertEquals(SubmitUSB.SubmitStatusLinkOK, sub.getStatus());

	app.usb.printer.setProperty("Connected", "false");
	getSettingResult.invoke(sub);
	// Once the link is off, polling ends with CommErr.
	assertEquals(SubmitUSB.SubmitStatusCommErr, sub.getStatus());
    }
}
