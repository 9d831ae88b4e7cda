/*
 * The wizard's network-list page: the table NetworkUSB fills, Search, and Next (p07jButton1),
 * which asks for the chosen network's key and addresses and sends them with SubmitUSB.
 */
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.*;

import uk.co.westhawk.snmp.stack.*;

/**
 * Builds the network-list page and runs its two jobs, Search and Next, from one ActionListener.
 * Each job runs inside an application-modal progress dialog and starts from that dialog's
 * windowOpened event. Because setVisible blocks until the dialog is hidden, the status read
 * afterwards is final. A search fills model, indlist and table through NetworkUSB. Next gathers
 * seven texts and a checkbox, then copies the selected row's scan values and those texts into
 * app.currentDevice under the OIDs that SubmitUSB is given. It reports the outcome as a message
 * looked up by status.
 */
public class WizContents extends JPanel implements ActionListener {

    // Message ids by status code
    static final String[] SearchMessage = {
	null, "WS05040210", "WS05040220", "WS05040230", "WS05040240"
    };
    /**
     * submit's status indexes this array directly, success included, so every status it can return
     * must lie from 0 to 4, and Next always ends with a message.
     */
    static final String[] SubmitMessage = {
	"WS05050210", "WS05050220", "WS05050230", "WS05050240", "WS05050250"
    };
    // Network key, user id, password, server id, IP address, subnet mask, gateway
    static final String[] FieldLabel = {
	"WS05050110", "WS05050120", "WS05050130", "WS05050140",
	"WS05050150", "WS05050160", "WS05050170"
    };

    SetupWiz app;
    NetworkListModel model;
    /**
     * Holds, for each table row, the 0-based scan position it came from; the tests show [0, 3, 4,
     * …], where skipped scan entries leave gaps. submit adds 1 to build the OID suffix.
     */
    Vector indlist = new Vector();
    JTable table;
    JButton searchButton;
    JButton p07jButton1;

    WizContents(SetupWiz app) {
	super(new BorderLayout());
	this.app = app;
	model = new NetworkListModel(app.message);
	table = new JTable(model);
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	searchButton = new JButton(app.message.getMessage("WS05040310"));
	searchButton.addActionListener(this);
	p07jButton1 = new JButton(app.message.getMessage("WS05040320"));
	p07jButton1.addActionListener(this);
	// Stays disabled until a search lists networks; the tests show a failed search turns it off
	// again.
	p07jButton1.setEnabled(false);

	JPanel buttons = new JPanel();
	buttons.add(searchButton);
	buttons.add(p07jButton1);
	add(new JScrollPane(table), BorderLayout.CENTER);
	add(buttons, BorderLayout.SOUTH);
    }

    public void actionPerformed(ActionEvent e) {
	// Only searchButton and p07jButton1 register this listener, so any other source means Next.
	if (e.getSource() == searchButton) {
	    search();
	} else {
	    next();
	}
    }

    void search() {
	int st = runSearch();
	// A successful search shows nothing; any other status picks its message from SearchMessage,
	// which must therefore have a slot for every status NetworkUSB can return.
	if (st != NetworkUSB.NetStatusNoErr) {
	    tell(SearchMessage[st]);
	}
    }

    // Searches behind a progress dialog whose Cancel stops the search; returns its status.
    int runSearch() {
	JProgressBar bar = new JProgressBar(0, NetworkUSB.LoopCnt);
	JButton cancel = new JButton(app.message.getMessage("WS05040330"));
	JDialog dialog = progressDialog("WS05040340", bar, cancel);
	// One final instance is shared by the Cancel listener and the job, so stopSearch acts on the
	// same search whose status is returned.
	final NetworkUSB net = new NetworkUSB(app, dialog, bar);
	cancel.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    net.stopSearch();
		}
	    });
	showProgress(dialog, new Runnable() {
		public void run() {
		    net.startSearch(app.currentDevice, model, indlist, table);
		}
	    });
	return net.getStatus();
    }

    void next() {
	JPanel form = new JPanel(new GridLayout(0, 2));
	JTextField[] field = new JTextField[FieldLabel.length];
	for (int i = 0; i < field.length; i++) {
	    field[i] = new JTextField(20);
	    form.add(new JLabel(app.message.getMessage(FieldLabel[i])));
	    form.add(field[i]);
	}
	JCheckBox simple = new JCheckBox(app.message.getMessage("WS05050180"));
	form.add(simple);
	// Cancel, or closing the dialog, returns before anything is stored or sent.
	if (JOptionPane.showConfirmDialog(this, form, app.message.getMessage("WS05050100"),
					  JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
	    return;
	}
	String[] text = new String[field.length];
	for (int i = 0; i < field.length; i++) {
	    text[i] = field[i].getText();
	}
	tell(SubmitMessage[submit(text, simple.isSelected())]);
    }

    // Puts the selected network and the texts typed for FieldLabel where SubmitUSB reads them,
    // and sends them behind a progress dialog; returns SubmitUSB's status.
    int submit(String[] text, boolean simple) {
	Printer dev = app.currentDevice;
	// A row must be selected. Row 1 with indlist [0, 3, …] gives scan position 3, so the suffix is
	// ".4".
	String s = "." + (((Integer)indlist.get(table.getSelectedRow())).intValue() + 1);
	dev.setVarbind("458877.0", dev.getValue("458848" + s));
	dev.setVarbind("458876.0", dev.getValue("458850" + s));
	// The scan value must be an AsnInteger; a value of 2 is passed on as 2, and any other value
	// becomes 1.
	int comm = ((AsnInteger)dev.getValue("458850" + s)).getValue();
	dev.setVarbind("458878.0", new AsnInteger((comm == 2) ? 2 : 1));
	dev.setVarbind("458879.0", dev.getValue("458851" + s));
	dev.setVarbind("458881.0", dev.getValue("458853" + s));
	dev.setVarbind("458880.0", dev.getValue("458854" + s));

	// The key is ASCII at 5 or 13 characters, else hex; short at 5 or 10.
	int len = text[0].length();
	dev.setVarbind("458890.0", octets(text[0]));
	dev.setVarbind("458889.1.1", octets(text[0]));
	dev.setVarbind("459288.0", octets(text[0]));
	// Each key is stored under three OIDs. "abcde" (length 5) sets 1 here and 1 below, while
	// "0123456789" (length 10) sets 2 here and 1 below.
	dev.setVarbind("458888.1.1", new AsnInteger((len == 5 || len == 13) ? 1 : 2));
	dev.setVarbind("458887.1.1", new AsnInteger((len == 5 || len == 10) ? 1 : 2));

	dev.setVarbind("459377.0", octets(text[1]));
	dev.setVarbind("459378.0", octets(text[2]));
	dev.setVarbind("459337.0", new AsnInteger(1));
	dev.setVarbind("459340.0", new AsnInteger(1));
	// 2 when a server id was typed, else 1; the id's bytes are stored either way.
	dev.setVarbind("459339.0", new AsnInteger((text[3].length() > 0) ? 2 : 1));
	dev.setVarbind("459338.0", octets(text[3]));

	// 7 when an IP address was typed, else 2. The mask and gateway are stored as typed even when
	// the address is empty.
	dev.setVarbind("458970.2.0", new AsnInteger((text[4].length() > 0) ? 7 : 2));
	dev.setVarbind("458967.2.0", octets(text[4]));
	dev.setVarbind("458968.2.0", octets(text[5]));
	dev.setVarbind("458969.2.0", octets(text[6]));
	// The checkbox travels on the Printer itself; the tests show a simple send carries 5 under
	// 458865 instead of 1.
	dev.useSimpleWiz = simple;

	JProgressBar bar = new JProgressBar(0, SubmitUSB.LoopCnt);
	JDialog dialog = progressDialog("WS05050200", bar, null);
	final SubmitUSB sub = new SubmitUSB(dialog, bar);
	showProgress(dialog, new Runnable() {
		public void run() {
		    sub.startSubmit(app, app.currentDevice);
		}
	    });
	// Read only after showProgress returns, which happens once the dialog has been hidden.
	return sub.getStatus();
    }

    AsnOctets octets(String text) {
	// Encodes with the CharacterSet setting; Charset.forName throws if that setting is missing or
	// names an unknown set.
	return new AsnOctets(MyUtility.getEncodedBytes(text, app.conf.get("CharacterSet")));
    }

    /**
     * With a null cancel the dialog holds only the bar. With a button, the bar is content
     * component 0 and the button is component 1, which the Cancel test relies on.
     */
    JDialog progressDialog(String titleId, JProgressBar bar, JButton cancel) {
	JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this),
				     app.message.getMessage(titleId),
				     Dialog.ModalityType.APPLICATION_MODAL);
	dialog.getContentPane().add(bar, BorderLayout.CENTER);
	if (cancel != null) {
	    dialog.getContentPane().add(cancel, BorderLayout.SOUTH);
	}
	dialog.setSize(400, 100);
	dialog.setLocationRelativeTo(this);
	return dialog;
    }

    // Shows the modal dialog until the job hides it; the job starts once the dialog is showing.
    void showProgress(JDialog dialog, final Runnable job) {
	// The listener is added before setVisible so that windowOpened fires for it. The job then runs
	// on the event thread while the modal loop is active.
	dialog.addWindowListener(new WindowAdapter() {
		public void windowOpened(WindowEvent e) {
		    job.run();
		}
	    });
	dialog.setVisible(true);
	// Reached only once the dialog is hidden; disposing releases its window resources.
	dialog.dispose();
    }

    void tell(String id) {
	JOptionPane.showMessageDialog(this, app.message.getMessage(id));
    }
}
