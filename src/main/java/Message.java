/*
 * The wizard's texts by message id, from the shipped message.properties.
 */
import java.io.IOException;
import java.util.Properties;

public class Message {

    Properties texts = new Properties();

    Message() throws IOException {
	texts.load(Message.class.getResourceAsStream("/message.properties"));
    }

    public String getMessage(String id) {
	return texts.getProperty(id);
    }
}
