/*
 * Identifies one running instance of a service version; the locator registers, lists and deletes
 * instances with it.
 */
package garrato.services.core;

/**
 * A running instance of a service
 *
 */
public class ServicePing {

	private String serviceName;
	private int serviceVersion;
	/**
	 * getServiceInstances returns pings keyed by this id, as the test reads
	 * instances.get("cart-a").
	 */
	private String id;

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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
