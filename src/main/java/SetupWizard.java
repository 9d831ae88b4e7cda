/*
 * Starts the wireless setup wizard: SetupWizard [-dummy] [-debug N] [settings file].
 * -dummy takes the networks from the settings file instead of the printer.
 */
public class SetupWizard {

    static int debugLevel = 0;
    static boolean dummySequence = false;

    public static void main(String[] args) throws Exception {
	String settings = null;
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equals("-dummy")) {
		dummySequence = true;
	    } else if (args[i].equals("-debug")) {
		debugLevel = Integer.parseInt(args[++i]);
	    } else {
		settings = args[i];
	    }
	}
	new SetupWiz(settings).show();
    }
}
