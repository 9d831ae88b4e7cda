/*
 * Runs a wireless network scan over USB on a background thread and turns the results into rows of
 * a table model. startSearch stores the device, list model, index vector and table, works out the
 * progress step delay and starts run(). run() animates the bar through BarLevel, calls getNetwork
 * to send the find command, waits and polls for results, then calls refleshNetwork to read the
 * indexed values of dev into rows. The status field and the StopProgressThread flag carry
 * state between the search thread, BarLevel and callers. In dummy mode the values come from
 * configuration instead of the device.
 */
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import uk.co.westhawk.snmp.stack.*;

public class NetworkUSB extends AbstractCommunication implements Runnable {

    // Network Status
    static final int NetStatusNoErr = 0;
    static final int NetStatusCommErr = 1;
    static final int NetStatusCancel = 2;
    static final int NetStatusError = 3;

    /**
     * Set when the USB exchange throws; run() then skips refleshNetwork, so the model and button
     * keep their earlier state.
     */
    static final int NetStatusUSBFatalErr = 4;

    // Icons
    static final String APiconFile = "accesspoint.gif";
    static final String ADHOCiconFile = "adhoc.gif";
    static final String[] LevelIcon = {
	"wavepower01.gif",
	"wavepower02.gif",
	"wavepower03.gif",
	"wavepower04.gif"
    };

    // Thread
    private static int SearchWait = 20000;
    private static final int RetryCountWlanScan = 3;
    /**
     * startSearch clears it and run sets it, which ends the inner fill loop of BarLevel.
     */
    volatile boolean StopProgressThread;
    static int DefaultWaitComplete = 5000;
    static int LoopCnt = 100;
    int WaitComplete;

    int status;
    SetupWiz app;
    JDialog parent;
    JProgressBar bar;
    NetworkListModel model;
    Vector indlist;
    JTable table;
    Thread findthread;
    Printer dev;
    BarLevel barLevel;
    
    NetworkUSB(SetupWiz app, JDialog par, JProgressBar b) {
	this.app = app;
	this.parent = par;
	this.bar = b;
	app.currentDevice = new Printer();
    }

    /**
     * SearchWait is static, so this changes the wait for every instance, including any scan
     * already running.
     */
    public void setSearchWait(int timeout) {
	SearchWait = timeout;
    }

    public int getStatus() {
	return status;
    }

    public void startSearch(Printer d, NetworkListModel list, 
			    Vector ind, JTable table) {

	dev = d;
	model = list;
	indlist = ind;
	this.table = table;
	status = NetStatusNoErr;
        StopProgressThread = false;

        //Specified Time/Loop
        WaitComplete = 
	    Integer.parseInt(app.conf.get("ProgressBarCompleteWaitTime"));
        // The setting is the total milliseconds for a full bar; dividing by LoopCnt gives the
        // sleep per step, e.g. the default 5000 / 100 = 50 ms. A non-numeric setting makes
        // parseInt throw before the thread starts.
        if (WaitComplete <= 0) {
            WaitComplete = DefaultWaitComplete / LoopCnt;
        } else {
            WaitComplete = WaitComplete / LoopCnt;
        }

	findthread = new Thread(this);
	findthread.start();
    }
    
    /**
     * Only the findthread check in run() sees the cleared field, so a cancel during the scan's
     * sleeps does not cut them short, and the list is still refreshed afterwards.
     */
    public void stopSearch() {
 	status = NetStatusCancel;
 	findthread = null;
    }

    public void run() {
	barLevel = new BarLevel();
	barLevel.startProgress(bar);
	// Search Network
	if (findthread != null) {
	    getNetwork();
	}

	barLevel.stopProgress();

	findthread = null;

        try {
            Thread.sleep(50);
        } catch (Exception e) {
        }

	// A fatal USB error leaves the model and the button state untouched.
	if (status != NetworkUSB.NetStatusUSBFatalErr) {
	    try {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			    refleshNetwork();
			}
		    });
	    } catch (Exception e) {
		if (SetupWizard.debugLevel > 0) {
		    System.err.println(e);
		}
	    }
	}

	// Stop progress thread
        StopProgressThread = true;

	parent.hide();
    }


    /**
     * The network count is read from 222222.0, and each network's values from keys ending in a
     * 1-based suffix. indlist gets the zero-based index i of each shown row, so row r maps back to
     * entry indlist[r].
     */
    public void refleshNetwork() {

	String indstr;
	String namestr;
	String kindstr;
	int i = 0;
	int k = 0;
	int count = 0;


	model.removeAll();

	if (SetupWizard.debugLevel > 1) {
	    dev.printVars();
	}

	// read indexed entry.
	// SSID
	AsnObject obj = dev.getValue("222222.0");
	// With no count value, count stays 0, the list is left empty and the button is disabled.
	if (obj != null) {
	    count = 
		(Integer.decode(dev.getValue("222222.0").toString())).intValue();
	}

	if (!indlist.isEmpty()) {
	    indlist.removeAllElements();
	}
	for (i = 0; i < count; i++) {
	    try {
		Object[] entry = new Object[4];
		indstr = "." + String.valueOf(i+1);

		String targName = 
		    MyUtility.getDecodedString(
					       (AsnOctets)dev.getValue("458848" + 
								       indstr),
					       app.conf.get("CharacterSet"));
		// skip the setup network
		if (targName.equals("SETUP")) {
		    continue;
		}
		
		// skip names already listed
		for (k = 0; k < i; k++) {
		    kindstr = "." + String.valueOf(k+1);
		    namestr = 
			MyUtility.getDecodedString(
						   (AsnOctets)dev.getValue("458848" + 
									   kindstr),
						   app.conf.get("CharacterSet"));
		    if (targName.equals(namestr)) {
			// Setting k to -1 marks a duplicate; a unique name leaves k equal to i. For example,
			// with names A, B, A, entry i=2 matches at k=0 and is skipped.
			k = -1;
			break;
		    }
		}
		if (k < 0) {
		    continue;
		}

		// Column 0 joins the number from 458850 and the name, so type 1 with name X shows "1X".
		int type = Integer.decode(dev.getValue("458850" + 
						       indstr).toString()).intValue();

		namestr = 
		    MyUtility.getDecodedString(
					       (AsnOctets)dev.getValue("458848" + 
								       indstr),
					       app.conf.get("CharacterSet"));

		// 0 column : displays type & name
		entry[0] = String.valueOf(type) + namestr;
		
		// 1 column : displays "channel"
		entry[1] = dev.getValue("458851" + 
					indstr).toString();
		

		// 2 column : displays mode
		int mode = Integer.decode(dev.getValue("458849" + 
						       indstr).toString()).intValue();

		// Modes 1, 2, 3, 5 and 6 map to messages; any other value, including 4, shows "Unknown".
		switch (mode) {
		case 1:
		    entry[2] = app.message.getMessage("WS05040110");
		    break;
		    
		case 2:
		    entry[2] = app.message.getMessage("WS05040120");
		    break;
		    
		case 3:
		    entry[2] = app.message.getMessage("WS05040130");
		    break;

		case 5:
		    entry[2] = app.message.getMessage("WS05040140");
		    break;
		    
		case 6:
		    entry[2] = app.message.getMessage("WS05040150");
		    break;

		    
		default:
		    entry[2] = "Unknown";
		    break;
		}

		// 3 column : displays signal level.
		int level = Integer.decode(dev.getValue("458852" + 
							indstr).toString()).intValue();

		// Values above 3 are clamped to the last of the four icons. A negative level throws, which
		// the catch below handles by dropping the row.
		if (level > 3) {
		    level = 3;
		}
		entry[3] = new ImageIcon(LevelIcon[level]);

		indlist.add(new Integer(i));
		model.addRow(entry);

	    } catch (Exception e) {
		// Any failed read, cast or decode drops only this entry. indlist and the model are updated
		// last, so a failed entry leaves neither of them half filled.
		if (SetupWizard.debugLevel > 0) {
		    System.err.println(e);
		}
	    }
	}

	// Selects the first row and enables p07jButton1 only when at least one network was listed.
	if (model.getRowCount() > 0) {
	    table.setRowSelectionInterval(0,0);	    
	    app.contents[3].p07jButton1.setEnabled(true);
	} else {
	    app.contents[3].p07jButton1.setEnabled(false);
	}
    }


    // Scan for wireless networks
    private void getNetwork() {
	// When the find command cannot be sent, the count on app.currentDevice is set to 0. Otherwise
	// the method sleeps SearchWait (20000 ms by default) before fetching results. Exceptions other
	// than an interrupt mark the status fatal.
	try {
	    if (!SetupWizard.dummySequence) {
		if (!sendFindCommand()) {
		    app.currentDevice.setVarbind("222222.0", 
						 new AsnInteger(0));
		    return;
		}
		Thread.sleep(SearchWait);
	    } else {
		Thread.sleep(3000);
	    }
	    // After a sufficient scanning interval.
	    getFindResult();

	} catch (InterruptedException e) {
	    if (SetupWizard.debugLevel > 0) {
		System.err.println(e);
	    }
	} catch (Exception e) {
	    if (SetupWizard.debugLevel > 0) {
		System.err.println(e);
	    }
	    status = NetworkUSB.NetStatusUSBFatalErr;
	}
    }


    // receive scan result
    private void getFindResult() throws Exception {
	int ret = -1;

	if (SetupWizard.dummySequence) {
	    setDummyData();
	}
	else {
	    Printer resultpjl = new Printer();
	    resultpjl.setVarbind("111111", new AsnOctets(""));

	    try {
		long starttime = System.currentTimeMillis();
		// SendPJL result codes: 2 means not ready, so it sleeps and uses up one of three attempts;
		// 3 retries without using an attempt; 1 is success; anything else is a communication
		// error. If all three attempts return 2, the loop ends with status unchanged.
		for (int i = 0; i < RetryCountWlanScan; i++) {
		    ret = app.usb.SendPJL(resultpjl, 5);

		    // Scan result not ready yet
		    if (ret == 2) {
			Thread.sleep(SearchWait);
			continue;
		    }
		    else if (ret == 3) {
			// Confirmation of elapsed time
			long pasttime = System.currentTimeMillis() - starttime;
			// Repeated code-3 replies stop once the total time exceeds SearchWait * 3, i.e. 60000
			// ms with the default wait.
			if (pasttime > SearchWait * RetryCountWlanScan) {
			    status = NetworkUSB.NetStatusCommErr;
			    return ;
			}
			// Retry without counting this attempt
			i--;
			continue;
		    }
		    else if (ret == 1) {
			return ;
		    }
		    else {
			// ERROR
			status = NetworkUSB.NetStatusCommErr;
			app.currentDevice.setVarbind("222222.0", 
						     new AsnInteger(0));
			return ;
		    }
		} // end of for-loop
	    } catch (Exception e) {
		// The rethrow reaches getNetwork, which sets NetStatusUSBFatalErr.
		throw e;
	    }
	} // end of actual device action	
    }


    private boolean sendFindCommand() {
	boolean ret = false;
	int result = 0;
	Printer findpjl = new Printer();
	findpjl.set(new varbind("458845",
				new AsnOctets(MyUtility.
					      getEncodedBytes("31-3a", 
							      app.conf.get("CharacterSet")))));

	try {
	    // Returns true only for result 0. Result -2 sets a communication error, other codes set a
	    // general error, and an exception sets a fatal error and returns false.
	    result = app.usb.SendPJL(findpjl, 0);
	    if (result == -2) {
		status = NetworkUSB.NetStatusCommErr;
		ret = false;
	    }
	    else if (result == 0) {
		ret = true;
	    } else {
		status = NetworkUSB.NetStatusError;
		ret = false;
	    }
	}
	catch (Exception e) {
	    status = NetworkUSB.NetStatusUSBFatalErr;
	    if (SetupWizard.debugLevel > 0) {
		System.err.println(e);
	    }
	}
	return ret;
    }

    
    public Printer decodeToPrinter(varbind[] vbs) {
	Printer dev = null;
	int size = vbs.length;
	// Returns null when the first value prints as "AsnNull". An empty array throws here.
	String s = vbs[0].getValue().toString();
	if (!s.equals("AsnNull")) {
	    dev = new Printer();
	    dev.set(vbs);
	}
	return dev;
    }

    

    //
    // Dummy Sequence
    //
    // 1. get entries
    private varbind[] dummyRecvForGetEntry() {
	String s, d, n;
	// Builds eight values per network with a 1-based suffix; a count of 2 gives 16 entries with
	// suffixes .1 and .2. The address key uses currentDevIndex + 1.
	int cnt = Integer.parseInt(app.conf.get("DummyNetworkCount"));
	varbind[] ret = new varbind[cnt*8];

	int i = 0;
	for (int net = 0; net < cnt; net++) {
	    s = "." + String.valueOf(net+1);
	    n = String.valueOf(net+1);
	    d = String.valueOf(app.currentDevIndex + 1);

	    ret[i++] = new varbind("458971.2" + s,
				   new AsnOctets(app.conf.get("Ini_ifPhysAddress" + d)));
	    ret[i++] = new varbind("458848" + s,
				   new AsnOctets(app.conf.get("Ini_brpsAvailableWLanName" + n)));

	    ret[i++] = new varbind("458849" + s,
				   new AsnInteger(Integer.parseInt(app.conf.get("Ini_brpsAvailableWLanMode" + n))));
	    ret[i++] = new varbind("458850" + s,
				   new AsnInteger(Integer.parseInt(app.conf.get("Ini_brpsAvailableWLanCommMode" + n))));
	    ret[i++] = new varbind("458851" + s,
				   new AsnInteger(Integer.parseInt(app.conf.get("Ini_brpsAvailableWLanChannel" + n))));
	    ret[i++] = new varbind("458852" + s,
				   new AsnInteger(Integer.parseInt(app.conf.get("Ini_brpsAvailableWLanPowerLevel" + n))));
	    ret[i++] = new varbind("458853" + s,
				   new AsnInteger(Integer.parseInt(app.conf.get("Ini_brpsAvailableWLanAuthMode" + n))));
	    ret[i++] = new varbind("458854" + s,
				   new AsnInteger(Integer.parseInt(app.conf.get("Ini_brpsAvailableWLanEncryptMode" + n))));
	}
	return ret;
    }


    private void setDummyData() {

	app.currentDevice.set(new varbind("458878.0", new AsnInteger(1)));
	app.currentDevice.setVarbind("458842.0", new AsnOctets("true"));
	app.currentDevice.setVarbind("458843.0", new AsnOctets("1-13"));	
	
	// root-certificate
	int devcertnum = 3;

	String cert;
	byte[]  hcert;
	// Writes three certificate entries: 459331.i holds i*10 and 459332.i holds the UTF-8 bytes of
	// "Cert" + i.
	for (int i = 1 ; i <= devcertnum; i++) {
	    app.currentDevice.setVarbind("459331." + 
				 String.valueOf(i), new AsnInteger((i)*10));
	    cert = "Cert" + i;
	    hcert = MyUtility.getEncodedBytes(cert, "UTF-8");
	    app.currentDevice.setVarbind("459332." + 
					 String.valueOf(i), new AsnOctets(hcert));
	}
	app.currentDevice.setVarbind("459329.0", new AsnInteger(devcertnum));

	int certnum = 1;
	app.currentDevice.setVarbind("459333.0", new AsnInteger(certnum));
	

	varbind[] resauth = app.auth.setAuthSupportInfo("FFFFF");
	app.currentDevice.set(resauth);

	varbind[] reswlan = dummyRecvForGetEntry();
	app.currentDevice.set(reswlan);

	// Writes the count last, from the same DummyNetworkCount setting that sized the entries.
	app.currentDevice.setVarbind("222222.0", 
				     new AsnInteger(Integer.parseInt(app.conf.get("DummyNetworkCount"))));
    }

    private class BarLevel implements Runnable {
        JProgressBar bar;
        Thread thread;
        volatile boolean running;
        public void startProgress(JProgressBar bar) {
            this.bar=bar;
            running=true;
            thread=new Thread(this);
            thread.start();
        }
        public void stopProgress() {
            running=false;
        }
        public void run() {
            // Refills the bar from 0 to LoopCnt for as long as running stays true. stopProgress ends
            // the thread only after the current pass finishes or StopProgressThread is set.
            while (running) {
                int i = 0;
                while (i<=LoopCnt && !StopProgressThread) {
                    bar.setValue(i);
                    try{
                        Thread.sleep(WaitComplete);
                    } catch(InterruptedException err) {
                    }
                    i++;
                }
            }
        }
    }
}
