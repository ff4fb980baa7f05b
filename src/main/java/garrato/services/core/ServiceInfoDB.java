package garrato.services.core;

import garrato.core.ServiceDef;
import garrato.services.core.ServiceAccess.APIAccess;

import java.util.Map;

/**
 * The registry of services, users, realms, ACLs, configs, dependencies and instances
 *
 */
public interface ServiceInfoDB {

	/** Get the location of a service version */
	ServiceLocation getServiceLocation(String serviceName, int version) throws Exception;

	/** Add a user */
	void addUser(String user) throws Exception;

	/** Retrieve all users */
	String[] getAllUsers() throws Exception;

	/** Check if a user exists */
	boolean userExists(String user) throws Exception;

	/** Remove a user */
	void removeUser(String user) throws Exception;

	/** Register or update the definition of a service */
	void upsertService(ServiceDef svc) throws Exception;

	/** Place a service in a realm */
	void updateServiceLocation(ServiceLocation location) throws Exception;

	/** Remove a service */
	void removeService(String serviceName, int version) throws Exception;

	/** Find the defined services whose name holds the search text */
	ServiceRegistry[] lookupService(String search) throws Exception;

	/** Retrieve the access list of a service */
	APIAccess[] getACL(String service) throws Exception;

	/** Retrieve the access of one api of a service */
	APIAccess getACL(String service, String api) throws Exception;

	/** Add or update the access of an api */
	void upsertACL(APIAccess access) throws Exception;

	/** Record a call of a service by a caller */
	void upsertDependency(String service, int version, String caller) throws Exception;

	/** Retrieve the callers of a service */
	CallStat[] getDependencies(String service, int version) throws Exception;

	/** Add a realm */
	void addRealm(Realm realm) throws Exception;

	/** Retrieve all realms */
	Realm[] getAllRealms() throws Exception;

	/** Get the configuration of a service */
	ServiceConfig getServiceConfig(String service, int version) throws Exception;

	/** Add or update the configuration of a service */
	void upsertServiceConfig(ServiceConfig config) throws Exception;

	/** Get the running instances of a service, or of all services with "" */
	Map<String, ServicePing> getServiceInstances(String service, int version) throws Exception;

	/** Register a running instance, once */
	void newServiceInstance(ServicePing ping) throws Exception;

	/** Remove a running instance */
	void delServiceInstance(ServicePing ping) throws Exception;

	/** Get all running instances */
	ServicePing[] getAllServiceInstances() throws Exception;
}
