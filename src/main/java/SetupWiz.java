/*
 * The wizard's application object: settings, messages, the USB link, the printer being set up,
 * and the window holding the network-list page.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JFrame;

public class SetupWiz {

    Config conf;
    Message message;
    WizContents[] contents = new WizContents[4];
    USBPort usb;
    Printer currentDevice = new Printer();
    int currentDevIndex = 0;
    AuthInfo auth = new AuthInfo();

    SetupWiz(String settings) throws IOException {
	conf = new Config(settings);
	message = new Message();
	usb = new USBPort(this);
	contents[3] = new WizContents(this);
    }

    // Shows the window, which searches for networks as it opens.
    void show() {
	JFrame frame = new JFrame(message.getMessage("WS05040000"));
	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	frame.getContentPane().add(contents[3]);
	frame.addWindowListener(new WindowAdapter() {
		public void windowOpened(WindowEvent e) {
		    contents[3].search();
		}
	    });
	frame.pack();
	frame.setLocationRelativeTo(null);
	frame.setVisible(true);
    }
}
