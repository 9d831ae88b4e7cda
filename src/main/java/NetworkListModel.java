/*
 * The table model of the network list: name, channel, mode and signal, the signal as an icon.
 */
import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

public class NetworkListModel extends DefaultTableModel {

    NetworkListModel(Message message) {
	super(new Object[] {
	    message.getMessage("WS05040010"),
	    message.getMessage("WS05040020"),
	    message.getMessage("WS05040030"),
	    message.getMessage("WS05040040")
	}, 0);
    }

    public void removeAll() {
	setRowCount(0);
    }

    public Class getColumnClass(int column) {
	return (column == 3) ? ImageIcon.class : Object.class;
    }

    public boolean isCellEditable(int row, int column) {
	return false;
    }
}
