/*
 * The wizard's settings: a properties file, the shipped setup.properties unless another is named.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {

    Properties props = new Properties();

    Config(String file) throws IOException {
	InputStream in = (file == null) ? Config.class.getResourceAsStream("/setup.properties")
	    : new FileInputStream(file);
	props.load(in);
	in.close();
    }

    public String get(String key) {
	return props.getProperty(key);
    }
}
