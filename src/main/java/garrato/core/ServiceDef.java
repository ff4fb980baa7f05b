/*
 * Holds a service's name and version; GarraToServiceBase fills it in its constructor and
 * GarraToServiceGroup builds the URL path /name/version/ from it.
 */
package garrato.core;

/**
 * Definition of a service: its name and version
 *
 */
public class ServiceDef {

	private String serviceName;
	private int serviceVersion;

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
}
