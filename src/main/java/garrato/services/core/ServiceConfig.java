/*
 * Holds the configuration text of one service name and version; the admin service reads and
 * upserts it, and the test expects the pair to match regardless of name case.
 */
package garrato.services.core;

/**
 * The configuration of a service version
 *
 */
public class ServiceConfig {

	private String serviceName;
	private int serviceVersion;
	/**
	 * Free text whose format nothing here checks.
	 */
	private String serviceConfig;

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

	public String getServiceConfig() {
		return serviceConfig;
	}

	public void setServiceConfig(String serviceConfig) {
		this.serviceConfig = serviceConfig;
	}
}
