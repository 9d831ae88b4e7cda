/*
 * The base of the wizard's exchanges with the printer over USB: the search (NetworkUSB) and the
 * sending of the settings (SubmitUSB).
 */
public abstract class AbstractCommunication {
}
