package garrato.core;

import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the settings of garrato.properties from the classpath;
 * a Java system property of the same name wins over the file
 *
 */
public class GarraToPropertiesLoader {

	private static GarraToPropertiesLoader instance;
	private Properties properties = new Properties();

	private GarraToPropertiesLoader() throws Exception {
		// Without garrato.properties on the classpath the stream is null and construction throws,
		// so every getInstance call fails.
		InputStream in = GarraToPropertiesLoader.class.getResourceAsStream("/garrato.properties");
		try{
			properties.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Get the one loader, loading the file on first use
	 *
	 * @return
	 * @throws Exception
	 */
	public static synchronized GarraToPropertiesLoader getInstance() throws Exception {
		// Synchronized so that concurrent first calls build and load only one loader.
		if(instance == null)
			instance = new GarraToPropertiesLoader();

		return instance;
	}

	/**
	 * Get a setting: the system property of that name, else the file's value
	 *
	 * @param name
	 * @return
	 */
	public String getProperty(String name) {
		// The file value is only the default, so a system property wins; null when neither has the
		// name.
		return System.getProperty(name, properties.getProperty(name));
	}
}
