package garrato.services.core.impl;

import garrato.core.GarraToServiceBase;
import garrato.core.ServiceDef;
import garrato.services.core.CallStat;
import garrato.services.core.Realm;
import garrato.services.core.ServiceAccess.APIAccess;
import garrato.services.core.ServiceConfig;
import garrato.services.core.ServiceInfoDB;
import garrato.services.core.ServiceLocation;

/**
 * The admin service: users, services, ACLs, dependencies, realms and configs
 *
 */
public class GarraToAdminServiceImpl extends GarraToServiceBase {

	/**
	 * Built in the constructor, so a failing database setup makes the service fail to construct.
	 */
	private ServiceInfoDB db;

	public GarraToAdminServiceImpl() throws Exception {
		// Served under /admin/1/.
		super("admin", 1);
		db = new ServiceInfoDBImpl();
	}

	/** Add a user */
	public void addUser(String user) throws Exception {
		// The test reads an added user back in lowercase ("Carol" gives "carol").
		db.addUser(user);
	}

	/** Retrieve all users */
	public String[] getAllUsers() throws Exception {
		return db.getAllUsers();
	}

	/** Check if a user exists */
	public boolean userExists(String user) throws Exception {
		return db.userExists(user);
	}

	/** Remove a user */
	public void removeUser(String user) throws Exception {
		// Removing a user that is not there fails with "Unable to delete User".
		db.removeUser(user);
	}

	/** Register or update the definition of a service */
	public void upsertService(ServiceDef svc) throws Exception {
		db.upsertService(svc);
	}

	/** Place a service in a realm */
	public void updateServiceLocation(ServiceLocation location) throws Exception {
		// Fails with "Unknown realm <name>" when the realm was never added.
		db.updateServiceLocation(location);
	}

	/** Remove a service */
	public void removeService(String serviceName, int version) throws Exception {
		// Removing a service that is not there fails with "Unable to delete Service".
		db.removeService(serviceName, version);
	}

	/** Retrieve the access list of a service */
	public APIAccess[] getACL(String service) throws Exception {
		return db.getACL(service);
	}

	/** Retrieve the access of one api of a service */
	public APIAccess getACL(String service, String api) throws Exception {
		// Reached over HTTP only by a two-element request. A one-element request reaches the
		// overload that answers the whole list.
		return db.getACL(service, api);
	}

	/** Add or update the access of an api */
	public void upsertACL(APIAccess access) throws Exception {
		db.upsertACL(access);
	}

	/** Retrieve the callers of a service */
	public CallStat[] getDependencies(String service, int version) throws Exception {
		return db.getDependencies(service, version);
	}

	/** Add a realm */
	public void addRealm(Realm realm) throws Exception {
		db.addRealm(realm);
	}

	/** Retrieve all realms */
	public Realm[] getAllRealms() throws Exception {
		return db.getAllRealms();
	}

	/** Get the configuration of a service */
	public ServiceConfig getServiceConfig(String service, int version) throws Exception {
		return db.getServiceConfig(service, version);
	}

	/** Add or update the configuration of a service */
	public void upsertServiceConfig(ServiceConfig config) throws Exception {
		db.upsertServiceConfig(config);
	}
}
