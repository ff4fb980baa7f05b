package garrato.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Base of a service: holds its definition and calls its apis by name
 *
 */
public abstract class GarraToServiceBase {

	private ServiceDef serviceDef = new ServiceDef();

	public GarraToServiceBase(String serviceName, int serviceVersion) {
		serviceDef.setServiceName(serviceName);
		serviceDef.setServiceVersion(serviceVersion);
	}

	public ServiceDef getServiceDef() {
		return serviceDef;
	}

	/**
	 * Call the public method of the service class with the name of the api and as many parameters as the request has arguments
	 *
	 * @param api
	 * @param request JSON array of the arguments
	 * @return the result of the method
	 * @throws NoSuchMethodException when the service has no such api
	 * @throws Exception
	 */
	public Object invoke(String api, byte[] request) throws Exception {
		TypeSerializer serializer = GarraToConstants.getSerializer(TypeSerializer.EncodingType.JSON);
		// The request must be a JSON array. Each element comes back in Jackson's generic form:
		// map, list, string, number or boolean.
		Object[] args = serializer.deserialize(request, Object[].class);

		for(Method method : getClass().getDeclaredMethods()){
			// Only methods declared by the concrete class count, so inherited ones such as
			// getServiceDef cannot be called. Overloads are told apart only by the number of
			// arguments.
			if(method.getName().equals(api) && Modifier.isPublic(method.getModifiers()) && method.getParameterCount() == args.length){
				Class<?>[] types = method.getParameterTypes();
				Object[] params = new Object[args.length];

				for(int i=0; i<args.length; i++){
					// Round-trips each generic argument through JSON into the declared parameter
					// type, e.g. a map into a ServiceDef.
					params[i] = serializer.deserialize(serializer.serialize(args[i]), types[i]);
				}

				try{
					return method.invoke(this, params);
				} catch (InvocationTargetException e) {
					// Unwraps so the method's own exception, and so its message, reaches the HTTP
					// handler.
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}

		throw new NoSuchMethodException("Unknown api "+api);
	}
}
