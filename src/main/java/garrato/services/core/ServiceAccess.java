/*
 * Carries one access rule for an api of a service; the admin service takes and returns it as JSON,
 * with field names that follow the getters.
 */
package garrato.services.core;

/**
 * Access rules of service apis
 *
 */
public class ServiceAccess {

	/**
	 * Travels in JSON as the constant's name, as the test sends "ALLOW" and reads back "DENY".
	 */
	public enum AccessType {
		ALLOW, DENY
	}

	/**
	 * Who may or may not call an api of a service
	 *
	 */
	public static class APIAccess {

		private String service;
		private String api;
		private AccessType accessType;
		/**
		 * The callers the rule applies to; the test expects each one to be a known user.
		 */
		private String[] callerIdentity;

		public String getService() {
			return service;
		}

		public void setService(String service) {
			this.service = service;
		}

		public String getApi() {
			return api;
		}

		public void setApi(String api) {
			this.api = api;
		}

		public AccessType getAccessType() {
			return accessType;
		}

		public void setAccessType(AccessType accessType) {
			this.accessType = accessType;
		}

		public String[] getCallerIdentity() {
			return callerIdentity;
		}

		public void setCallerIdentity(String[] callerIdentity) {
			this.callerIdentity = callerIdentity;
		}
	}
}
