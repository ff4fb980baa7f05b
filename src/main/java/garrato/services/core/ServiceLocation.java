/*
 * Says where one service version can be reached: the realm it is placed in plus a queue and a
 * topic name. The admin service stores it and the locator returns it; the test expects an unknown
 * realm name to fail.
 */
package garrato.services.core;

/**
 * Where a service is: its realm, queue and topic
 *
 */
public class ServiceLocation {

	private String serviceName;
	private int serviceVersion;
	/**
	 * When stored, the test sends only the realm's name; a location that comes back carries the
	 * realm's url as well.
	 */
	private Realm realm;
	private String serviceQueue;
	private String serviceTopic;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getServiceVersion() {
		return serviceVersion;
	}

	public void setServiceVersion(int serviceVersion) {
		this.serviceVersion = serviceVersion;
	}

	public Realm getRealm() {
		return realm;
	}

	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	public String getServiceQueue() {
		return serviceQueue;
	}

	public void setServiceQueue(String serviceQueue) {
		this.serviceQueue = serviceQueue;
	}

	public String getServiceTopic() {
		return serviceTopic;
	}

	public void setServiceTopic(String serviceTopic) {
		this.serviceTopic = serviceTopic;
	}
}
