package garrato.services.core;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A realm that services are placed in: its name and url
 *
 */
public class Realm {

	private String name;
	private URI url;

	/**
	 * Make a realm of a url
	 *
	 * @param url
	 * @return
	 * @throws URISyntaxException
	 */
	public static Realm parse(String url) throws URISyntaxException {
		Realm realm = new Realm();
		// Only the url is set here. A bad url throws URISyntaxException, and the caller sets the
		// name.
		realm.setUrl(new URI(url));

		return realm;
	}

	/**
	 * The url of the realm as text
	 *
	 * @return
	 */
	public String toURL() {
		// Needs a url; a realm without one throws here.
		return url.toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public URI getUrl() {
		return url;
	}

	public void setUrl(URI url) {
		this.url = url;
	}
}
