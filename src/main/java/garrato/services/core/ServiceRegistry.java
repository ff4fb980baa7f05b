/*
 * Pairs a service's definition with its location as one result of the locator's lookupService,
 * which the test expects to list only defined services.
 */
package garrato.services.core;

import garrato.core.ServiceDef;

/**
 * A registered service: its definition and location
 *
 */
public class ServiceRegistry {

	private ServiceDef def;
	private ServiceLocation location;

	public ServiceDef getDef() {
		return def;
	}

	public void setDef(ServiceDef def) {
		this.def = def;
	}

	public ServiceLocation getLocation() {
		return location;
	}

	public void setLocation(ServiceLocation location) {
		this.location = location;
	}
}
