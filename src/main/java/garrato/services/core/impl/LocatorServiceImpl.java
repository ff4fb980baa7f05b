package garrato.services.core.impl;

import garrato.core.GarraToServiceBase;
import garrato.services.core.ServiceInfoDB;
import garrato.services.core.ServiceLocation;
import garrato.services.core.ServicePing;
import garrato.services.core.ServiceRegistry;

import java.util.Map;

/**
 * The locator service: where services are and which instances of them run
 *
 */
public class LocatorServiceImpl extends GarraToServiceBase {

	private ServiceInfoDB db;

	public LocatorServiceImpl() throws Exception {
		// Served under /locator/1/.
		super("locator", 1);
		db = new ServiceInfoDBImpl();
	}

	/** Get the location of a service version */
	public ServiceLocation getServiceLocation(String serviceName, int version) throws Exception {
		// Answers JSON null over HTTP once the service is removed.
		return db.getServiceLocation(serviceName, version);
	}

	/** Find the defined services whose name holds the search text */
	public ServiceRegistry[] lookupService(String search) throws Exception {
		// A case-insensitive substring match: "ORD" finds Orders.
		return db.lookupService(search);
	}

	/** Register a running instance, once */
	public void newServiceInstance(ServicePing ping) throws Exception {
		// Registering a ping that is already there leaves one entry.
		db.newServiceInstance(ping);
	}

	/** Remove a running instance */
	public void delServiceInstance(ServicePing ping) throws Exception {
		db.delServiceInstance(ping);
	}

	/** Get the running instances of a service, or of all services with "" */
	public Map<String, ServicePing> getServiceInstances(String service, int version) throws Exception {
		return db.getServiceInstances(service, version);
	}

	/** Get all running instances */
	public ServicePing[] getAllServiceInstances() throws Exception {
		return db.getAllServiceInstances();
	}

	/** Record a call of a service by a caller */
	public void upsertDependency(String service, int version, String caller) throws Exception {
		// Calls that differ only in letter case record one caller.
		db.upsertDependency(service, version, caller);
	}
}
