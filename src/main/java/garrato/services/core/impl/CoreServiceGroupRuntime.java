package garrato.services.core.impl;

import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;

/**
 * Runtime class for the core service group
 *
 */
public class CoreServiceGroupRuntime {

    /**
     * Entry point for the group; args are unused, and any startup exception propagates out of
     * main.
     */
    public static void main(String[] args) throws Exception {
        //All services that run in the group should be initialized here
        GarraToServiceBase[] services = {
                new LocatorServiceImpl(),
                new GarraToAdminServiceImpl()
        };
        GarraToServiceGroup.initServices(services);
    }
}
