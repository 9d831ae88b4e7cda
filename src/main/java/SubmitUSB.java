/*
 * Sends a wireless configuration to a printer over USB on a background thread while a second
 * thread animates a progress bar, then polls the device until it reports whether the settings took
 * effect. startSubmit reads the wait time from the configuration and starts run, which calls
 * sendConfig; sendConfig builds varbinds with setSendData, sends them through app.usb.SendPJL,
 * waits, and hands off to getSettingResult. The outcome is reported only through the status field,
 * read with getStatus once the dialog hides. Both threads share StopProgressThread and
 * WaitComplete, so startSubmit sets them before either thread starts.
 */
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

import uk.co.westhawk.snmp.stack.*;

public class SubmitUSB extends AbstractCommunication implements Runnable {

	/**
	 * Codes stored in status; startSubmit resets status to SubmitStatusLinkOK (0), and the send
	 * and poll steps overwrite it on failure or completion.
	 */
	static final int SubmitStatusLinkOK = 0;
	static final int SubmitStatusLinkFailed = 1;
	static final int SubmitStatusCommErr = 2;
	static final int SubmitStatusError = 3;
	static final int SubmitStatusUSBFatalErr = 4;
	/**
	 * Pause in milliseconds before and between result polls; times RetryCountWlanSetting it also
	 * caps polling on unreadable replies at 15000 × 12 = 180000 ms.
	 */
	private static int SettingWait = 15 * 1000;	/* mSec */
	private static final int RetryCountWlanSetting	= 12;
	/**
	 * Longest hex string sent in one varbind; longer values are cut at this index into two parts,
	 * the first ending and the second starting with "=".
	 */
	private static int PJL_DIVCHAR_SIZE = 95;
	
	Printer dev;
	SetupWiz app;
	JDialog parent;
	JProgressBar bar;

	/**
	 * Static, so shared by every instance; run sets it true at the end so the BarLevel loop leaves
	 * its current pass.
	 */
	static boolean StopProgressThread;
	/**
	 * Used when ProgressBarCompleteWaitTime is zero or negative; divided by LoopCnt it gives 50 ms
	 * per step, about 5 seconds per full pass of the bar.
	 */
	static int DefaultWaitComplete = (5 * 1000);
	static int LoopCnt = 100;	/* progress steps */
	/**
	 * Per-step sleep of the progress bar in milliseconds: the configured total divided by LoopCnt.
	 */
	int WaitComplete;
	
	Thread submitthread;
	/**
	 * Stays -1 until startSubmit runs.
	 */
	private int status = -1;
	public void setStatus(int s)
	{
		status = s;
	}
	public int getStatus()
	{
		return status;
	}
	
	SubmitUSB(JDialog par, JProgressBar b)
	{
		parent = par;
		bar = b;
	}
	public void startSubmit(SetupWiz a, Printer d)
	{
		app = a;
		dev = d;
		status = SubmitStatusLinkOK;
		StopProgressThread = false;
		
		// Integer.parseInt throws if the key is absent or not a number, before any thread starts.
		// Integer division: a value of 3000 gives 30 ms per step, while anything under 100 gives
		// 0, so the bar advances without pausing.
		WaitComplete = Integer.parseInt(app.conf.get("ProgressBarCompleteWaitTime"));
		if(WaitComplete <=0) 
			WaitComplete = DefaultWaitComplete / LoopCnt;
		else
			WaitComplete = WaitComplete / LoopCnt;
		
		// run executes on this thread; submitthread also serves as the flag run checks before
		// sending.
		submitthread = new Thread(this);
		submitthread.start();
	}
	public void run()
	{
		// The animation runs on its own thread so the bar keeps moving while sendConfig blocks on
		// USB calls and long sleeps.
		BarLevel barLevel = new BarLevel();
		barLevel.startProgress(bar);
		
		if( submitthread != null)
		{
			sendConfig();

			try
			{
				Thread.sleep(500);
			}
			catch(Exception e)
			{}
		}
	
		// stopProgress only clears running; the StopProgressThread flag set below is what breaks
		// the inner loop, so the bar thread does not finish a pass of up to 101 steps first.
		barLevel.stopProgress();
		submitthread = null;
		bar.setValue(0);
		try 
		{
			Thread.sleep(50);
		}
		catch(Exception e)
		{}
		StopProgressThread = true;
		// Hiding the dialog returns control to whoever shows it; status already holds the final
		// result here.
		parent.hide();
	}
	/**
	 * Builds, sends and verifies the settings; every failure is recorded in status instead of
	 * being thrown to run.
	 */
	public void sendConfig()
	{
		int i;
		
		ArrayList vars = setSendData();
		if(status == SubmitStatusError)
			return;

		// Copies the untyped list into the typed array that configpjl.set takes.
		varbind[] req = new varbind[vars.size()];
		for( i=0; i<vars.size(); i++)
		{
			req[i] = (varbind)vars.get(i);
		}
		
		if(SetupWizard.debugLevel >0)
		{
			System.err.println("\nSubmit settings");
			for(i=0; i<req.length; i++)
			{
				String oid = req[i].getOid().toString();
				AsnObject val = req[i].getValue();
				String valstr;
				if(val==null)
					valstr = "(null)";
				else
					valstr = val.toString();

				System.err.println(oid+" : "+valstr);
			}
		}
		try 
		{
			// sendConfigData has already set status on failure, so returning here skips the wait
			// and the verification.
			if( !sendConfigData(req) )
			{
				return;
			}
			/*	confirm whether the printer applied the configuration */
			Thread.sleep(SettingWait );
			// An exception from this call or the sleep above lands in the catch below and sets
			// SubmitStatusUSBFatalErr.
			getSettingResult();
		
		}
		catch( Exception e ) 
		{
			if(SetupWizard.debugLevel >0)
				System.err.println("Error in sending the configuration to the device");
			status = SubmitStatusUSBFatalErr;
		}
	}
	
	/**
	 * Polls key 458867 up to RetryCountWlanSetting times. Each SendPJL call with 5 must return 3,
	 * or status becomes SubmitStatusCommErr. The value then read from dev decides: 0 waits and
	 * retries, 1 gives LinkOK, any other non-negative value gives LinkFailed, and an unreadable
	 * value retries.
	 */
	private void getSettingResult()
		throws Exception
	{
		int i;
		Printer resultpjl = new Printer();
		resultpjl.setVarbind("458867",new AsnOctets(""));

		try
		{
			// Left in place if every attempt reads 0, so exhausting the attempts ends as
			// LinkFailed.
			status = SubmitStatusLinkFailed;
			long starttime = System.currentTimeMillis();
			for(i=0; i<RetryCountWlanSetting; i++) {
				int ret = app.usb.SendPJL(resultpjl, 5);	/* takes dev info */
				if(ret != 3) {
					status = SubmitStatusCommErr;
					return;
				}
				int result = -1;
			 try{
				// A missing value or one that is not an AsnInteger leaves result at -1 instead of
				// aborting the poll.
				result = ((AsnInteger)(dev.getValue("458867"))).getValue();
			 } catch(Exception e){}
				if(result == 0) {
					/* still in progress, recheck after a while */
					 dev.setVarbind("458867",new AsnOctets(""));
					 Thread.sleep(SettingWait);
				} else if(result == 1) {
					status = SubmitStatusLinkOK;
					return;
				} else if(result >= 0) {
					status = SubmitStatusLinkFailed;
					return;
				} else {
					if(System.currentTimeMillis() - starttime > (SettingWait * RetryCountWlanSetting)) {
						status = SubmitStatusCommErr;
						return;
					}
					// Undoes the loop increment so unreadable replies use up no attempts; only the
					// elapsed-time check above ends this case, e.g. after 180000 ms with the
					// defaults.
					i--;
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Maps the return of SendPJL with 0: 0 means success, -2 SubmitStatusCommErr, anything else
	 * SubmitStatusError; an exception sets SubmitStatusUSBFatalErr and leaves the result false.
	 */
	private boolean sendConfigData(varbind[] req) 
	{
		boolean ret = false;
		Printer configpjl = new Printer();

		configpjl.set(req);
		try 
		{
			int result = app.usb.SendPJL(configpjl, 0);	/* sends data */
			if(result == -2) {
				status = SubmitStatusCommErr;
				ret = false;
			} else if(result == 0) {
				ret = true;
			} else {
				status = SubmitStatusError;
				ret = false;
			}
		} 
		catch (Exception e) 
		{
			status = SubmitStatusUSBFatalErr;
			if(SetupWizard.debugLevel >0)
				System.err.println(e);
		}
		return ret;
	}
	
	/**
	 * Collects the settings held in dev into varbinds in sending order. Any exception, such as a
	 * missing value or failed cast, stops collection, prints a message and sets SubmitStatusError,
	 * so sendConfig sends nothing.
	 */
	private ArrayList setSendData() 
	{
		ArrayList vars = new ArrayList();
		try {

			vars.add(new varbind("458867",new AsnInteger(0)));/* always be ready */

			vars.add(new varbind("459138.2",new AsnInteger(1))); //transfer type
			vars.add(new varbind("459138.1",new AsnInteger(0)));	//scantowifi

			/* network mode (infra or adhoc)*/
			vars.add(new varbind("458876",(AsnInteger)dev.getValue("458876.0")));
			/*  network name */
			String ssid = MyUtility.getDecodedString((AsnOctets)dev.getValue("458877.0"),app.conf.get("CharacterSet"));

			// Strings are decoded with the configured CharacterSet and then sent as hex text.
			vars.add(new varbind("458877",new AsnOctets(MyUtility.stringToHexFormatString(ssid))));

			/*  wlan channel */
			vars.add(new varbind("458878",(AsnInteger)dev.getValue("458878.0")));
			// 458879 is sent only when the 458878.0 value is 2 or more.
			if(((AsnInteger)dev.getValue("458878.0")).getValue()>=2) // wlan channel
			{
				vars.add(new varbind("458879",(AsnInteger)dev.getValue("458879.0")));
			}

			// The simple-wizard path sends 459288 as its only credential; otherwise the
			// authentication and encryption values choose which fields follow.
			if(app.currentDevice.useSimpleWiz)
			{
				String passwd = MyUtility.getDecodedString((AsnOctets)dev.getValue("459288.0"),app.conf.get("CharacterSet"));
				String tmpstr = MyUtility.stringToHexFormatString(passwd);
				// Example: a 120-character hex string goes out as the first 95 characters plus "="
				// under .0 and "=" plus the last 25 under .1; 95 characters or fewer go as one
				// varbind under the key without suffix.
				if(tmpstr.length() > PJL_DIVCHAR_SIZE) 
				{
					String passwd1 = tmpstr.substring(0, PJL_DIVCHAR_SIZE);
					passwd1 = passwd1+"=";
					String passwd2 = tmpstr.substring(PJL_DIVCHAR_SIZE);
					passwd2 = "="+passwd2;
					vars.add(new varbind("459288.0",new AsnOctets(passwd1)));
					vars.add(new varbind("459288.1",new AsnOctets(passwd2)));
				} 
				else 
				{
					vars.add(new varbind
						("459288",new AsnOctets(MyUtility.stringToHexFormatString(passwd))));
				}
			}
			else
			{
				vars.add(new varbind("458881",(AsnInteger)dev.getValue("458881.0")));/* authentication */
				vars.add(new varbind("458880",(AsnInteger)dev.getValue("458880.0")));/* encryption */
				
				int auth = ((AsnInteger)dev.getValue("458881.0")).getValue();
				int enc = ((AsnInteger)dev.getValue("458880.0")).getValue();
				if((auth == 1 && enc == 2) ||	auth == 2)
				{	/* SharedKey or Open-WEP */
					vars.add(new varbind("458885",new AsnInteger(1)));/* wep enable */
					vars.add(new varbind("458887.1",(AsnInteger)dev.getValue("458887.1.1")));/* wep length */
					vars.add(new varbind("458888.1",(AsnInteger)dev.getValue("458888.1.1")));
					int keytype =((AsnInteger)dev.getValue("458888.1.1")).getValue(); /* wep type */
					String wepkey =
						MyUtility.getDecodedString((AsnOctets)dev.getValue("458889.1.1"),app.conf.get("CharacterSet"));	/* wep key */
					
					// Key type 1 is converted with stringToWEPHexFormatString; every other type
					// uses the plain hex conversion.
					if(keytype == 1) 
					{	/* WEP_ASCII */
						vars.add(new varbind
							("458889.1",new AsnOctets(MyUtility.stringToWEPHexFormatString(wepkey))));
					} 
					else 
					{
						vars.add(new varbind
							("458889.1",new AsnOctets(MyUtility.stringToHexFormatString(wepkey))));
					}
				} 
				else if(auth == 3) 
				{	/* WPA-PSK */
					String nwkey = MyUtility.getDecodedString((AsnOctets)dev.getValue("458890.0"),app.conf.get("CharacterSet"));

					String tmpstr = MyUtility.stringToHexFormatString(nwkey);

					if(tmpstr.length() > PJL_DIVCHAR_SIZE)
					{
						String nwkey1 = tmpstr.substring(0, PJL_DIVCHAR_SIZE);
						nwkey1 =nwkey1+"=";
						String nwkey2 = tmpstr.substring(PJL_DIVCHAR_SIZE);
						nwkey2 = "="+nwkey2;
						vars.add(new varbind("458890.0",new AsnOctets(nwkey1)));
						vars.add(new varbind("458890.1",new AsnOctets(nwkey2)));
					} 
					else 
					{
						vars.add(new varbind
							("458890",new AsnOctets(MyUtility.stringToHexFormatString(nwkey))));
					}
				} 
				else if(auth == 7)
				{	/* LEAP */
					String userid = MyUtility.getDecodedString((AsnOctets)dev.getValue("459377.0"),app.conf.get("CharacterSet"));	/* user id */
					String tmpstr = MyUtility.stringToHexFormatString(userid);
					if(tmpstr.length() > PJL_DIVCHAR_SIZE)
					{
						String userid1 = tmpstr.substring(0, PJL_DIVCHAR_SIZE);
						userid1 =userid1+"=";
						String userid2 = tmpstr.substring(PJL_DIVCHAR_SIZE);
						userid2 = "="+userid2;
						vars.add(new varbind("459377.0",new AsnOctets(userid1)));
						vars.add(new varbind("459377.1",new AsnOctets(userid2)));
					} else {
						vars.add(new varbind("459377",new AsnOctets(MyUtility.stringToHexFormatString(userid))));
					}
					
					String userpass = MyUtility.getDecodedString((AsnOctets)dev.getValue("459378.0"),app.conf.get("CharacterSet"));	/* user pass */
					// The password is always sent whole, never split, whatever its length.
					vars.add(new varbind
						("459378",new AsnOctets(MyUtility.stringToHexFormatString(userpass))));
				} 
				else if(auth == 13 || auth == 15 || auth == 16) 
				{
					/* 	in PEAPv0: EAP-GTC, PEAPv1: EAP-GTC and EAP-TTLST
						PEAP/GTC */
					String userid = MyUtility.getDecodedString((AsnOctets)dev.getValue("459377.0"),app.conf.get("CharacterSet"));	/* user id */
					String tmpstr = MyUtility.stringToHexFormatString(userid);
					if(tmpstr.length() > PJL_DIVCHAR_SIZE)
					{
						String userid1 = tmpstr.substring(0, PJL_DIVCHAR_SIZE);
						userid1 =userid1+"=";
						String userid2 = tmpstr.substring(PJL_DIVCHAR_SIZE);
						userid2 = "="+userid2;
						vars.add(new varbind("459377.0",new AsnOctets(userid1)));
						vars.add(new varbind("459377.1",new AsnOctets(userid2)));
					} else {
						vars.add(new varbind("459377",new AsnOctets(MyUtility.stringToHexFormatString(userid))));
					}
					
					String userpass = MyUtility.getDecodedString((AsnOctets)dev.getValue("459378.0"),app.conf.get("CharacterSet"));	/* user pass */
					vars.add(new varbind
						("459378",new AsnOctets(MyUtility.stringToHexFormatString(userpass))));
					vars.add(new varbind("459337",(AsnInteger)dev.getValue("459337.0")));/* peap infra */
					vars.add(new varbind("459339",(AsnInteger)dev.getValue("459339.0")));//certification verification 
					// The server id fields are added only when the 459339.0 value is 2.
					if(2 == ((AsnInteger)dev.getValue("459339.0")).getValue()) /* server id exist */
					{
						String tmp_serverid =
							MyUtility.getDecodedString((AsnOctets)dev.getValue("459338.0"),app.conf.get("CharacterSet"));/* server id */
						String tmpstr1;
						// The length test below runs on the decoded string, prefixed by
						// setServerIDString, not on a hex conversion.
						tmpstr1 = setServerIDString(tmp_serverid);

						if(tmpstr1.length() > PJL_DIVCHAR_SIZE)
						{
							String svrid1 = tmpstr1.substring(0, PJL_DIVCHAR_SIZE);
							svrid1 = svrid1 + "=";
							String svrid2 = tmpstr1.substring(PJL_DIVCHAR_SIZE);
							svrid2 = "=" + svrid2;
							vars.add(new varbind("459338.0",new AsnOctets(svrid1)));
							vars.add(new varbind("459338.1",new AsnOctets(svrid2)));
						} 
						else 
						{
							vars.add(new varbind
								("459338",new AsnOctets(setServerIDString(tmp_serverid))));
						}
					}
				}
				else if(auth == 17) /* EAP-FAST */
				{
					// User ID
					String userid =
						MyUtility.getDecodedString((AsnOctets)dev.getValue("459377.0"),app.conf.get("CharacterSet"));	/* user id */
					String tmpstr = MyUtility.stringToHexFormatString(userid);
					if(tmpstr.length() > PJL_DIVCHAR_SIZE)
					{
						String userid1 = tmpstr.substring(0, PJL_DIVCHAR_SIZE);
						userid1 =userid1+"=";
						String userid2 = tmpstr.substring(PJL_DIVCHAR_SIZE);
						userid2 = "="+userid2;
						vars.add(new varbind("459377.0",new AsnOctets(userid1)));
						vars.add(new varbind("459377.1",new AsnOctets(userid2)));
					} else {
						vars.add(new varbind
							("459377",new AsnOctets(MyUtility.stringToHexFormatString(userid))));
					}
					
					vars.add(new varbind("459340",(AsnInteger)dev.getValue("459340.0")));//PAC auto provisioning select
					vars.add(new varbind("459339",(AsnInteger)dev.getValue("459339.0")));//certification verification 
					if(2 == ((AsnInteger)dev.getValue("459339.0")).getValue()) /* server id exist */
					{
						String tmp_serverid =
							MyUtility.getDecodedString((AsnOctets)dev.getValue("459338.0"),app.conf.get("CharacterSet"));/* server id */
						String tmpstr1;
						tmpstr1 = setServerIDString(tmp_serverid);

						if(tmpstr1.length() > PJL_DIVCHAR_SIZE)
						{
							String svrid1 = tmpstr1.substring(0, PJL_DIVCHAR_SIZE);
							svrid1 = svrid1 + "=";
							String svrid2 = tmpstr1.substring(PJL_DIVCHAR_SIZE);
							svrid2 = "=" + svrid2;
							vars.add(new varbind("459338.0",new AsnOctets(svrid1)));
							vars.add(new varbind("459338.1",new AsnOctets(svrid2)));
						} 
						else 
						{
							vars.add(new varbind
								("459338",new AsnOctets(setServerIDString(tmp_serverid))));
						}
					}
				}
			}
				// A 458970.2.0 value of 7 adds the three address fields; each has its own try so
				// one failed conversion drops only that field.
				vars.add(new varbind("458970.2",(AsnInteger)dev.getValue("458970.2.0")));
				if(((AsnInteger)dev.getValue("458970.2.0")).getValue() == 7) 
				{
				try {
					/* ip address */
					String ipstr = MyUtility.getDecodedString((AsnOctets)dev.getValue("458967.2.0"),app.conf.get("CharacterSet"));

					String iphex = MyUtility.stringIPToHexFormatString(ipstr);

					vars.add(new varbind("458967.2",new AsnOctets(iphex)));
				} catch(Exception e){}
				try 
				{
					 String substr = MyUtility.getDecodedString((AsnOctets)dev.getValue("458968.2.0"),app.conf.get("CharacterSet")); //subnet mask
					String subhex = MyUtility.stringIPToHexFormatString(substr);

					vars.add(new varbind("458968.2",new AsnOctets(subhex)));
				}
				catch(Exception e){}
				try 
				{
					String gatestr = MyUtility.getDecodedString((AsnOctets)dev.getValue("458969.2.0"),app.conf.get("CharacterSet"));/* gate way */
					
					String gatehex = MyUtility.stringIPToHexFormatString(gatestr);
					
					vars.add(new varbind("458969.2",new AsnOctets(gatehex)));
				} 
				catch(Exception e){}
				}
				// Added without a cast, so whatever object dev holds is sent.
				vars.add(new varbind("458971.2",dev.getValue("458971.2.0")));/* auto access switch */
			
			int associate = 1; // manual
			if(app.currentDevice.useSimpleWiz)
				associate = 5;
			// Added last, after every other setting: 1 normally, 5 for the simple wizard.
			vars.add(new varbind("458865",new AsnInteger(associate)));	/* associate anyway, device must be ready */
		} 
		catch (Exception e) 
		{
			System.err.println("Preparation for Configuration Error");
			status = SubmitStatusError;
		}
		return vars;
	}
	/**
	 * Prefixes "0x" only to strings of exactly two characters: "A5" becomes "0xA5", while "A5B6"
	 * passes through unchanged.
	 */
	private String setServerIDString(String srvid_hex)
	{
		String serverid;

		if( srvid_hex.length() == 2)   /* 1byte BINARY data */
		{
		 	serverid = "0x"+srvid_hex;
		}
		else
		{
			serverid = srvid_hex;
		}
		return serverid;
	}

	private varbind[] dummyRecv()
	{
		varbind[] ret = new varbind[1];
		int i=0;
		ret[i++] = new varbind("458867.0",new AsnInteger(1));
		return ret;
	}

	/**
	 * Fills the bar from 0 to LoopCnt, sleeping WaitComplete per step, and starts over until
	 * stopProgress clears running; StopProgressThread breaks the current pass early.
	 */
	private class BarLevel implements Runnable {
		JProgressBar bar;
		Thread thread;
		boolean running;
		
		public void startProgress(JProgressBar bar) {
			this.bar = bar;
			running = true;
			thread = new Thread(this);
			thread.start();
		}
		public void stopProgress() {
			running = false;
		}
		public void run() {
			while(running) {
				// Inclusive bound: 101 values, 0 through LoopCnt.
				for(int i=0; i<=LoopCnt; i++) {
					if(StopProgressThread)	break;
					bar.setValue(i);
					try {
						Thread.sleep(WaitComplete);
					} catch(InterruptedException err) {
					}
				}
			}
		}
	}
}
