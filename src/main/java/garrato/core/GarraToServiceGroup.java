package garrato.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves a group of services over HTTP: a POST to /serviceName/serviceVersion/api
 * with the JSON array of the arguments answers the result as JSON
 *
 */
public class GarraToServiceGroup {

	static final Logger LOG = LoggerFactory.getLogger("GarraToServiceGroup");

	/**
	 * Start one HTTP server on the port of setting garrato.port for all the services
	 *
	 * @param services
	 * @throws Exception
	 */
	public static void initServices(GarraToServiceBase[] services) throws Exception {
		// Needs the garrato.port setting; without it parseInt gets null and throws, so no server
		// starts.
		int port = Integer.parseInt(GarraToPropertiesLoader.getInstance().getProperty("garrato.port"));
		// A backlog of 0 lets HttpServer use the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);

		for(GarraToServiceBase service : services){
			// E.g. "/admin/1/". HttpServer matches contexts by prefix, so a path under no service
			// gets 404 from the server itself.
			String path = "/"+service.getServiceDef().getServiceName()+"/"+service.getServiceDef().getServiceVersion()+"/";
			server.createContext(path, exchange -> handle(service, path, exchange));
		}

		server.start();
		LOG.info("Service group started on port "+port);
	}

	private static void handle(GarraToServiceBase service, String path, HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] response;

		try{
			// The api is what follows the context path, e.g. "/admin/1/getAllRealms" gives
			// "getAllRealms".
			String api = exchange.getRequestURI().getPath().substring(path.length());
			Object result = service.invoke(api, exchange.getRequestBody().readAllBytes());
			response = GarraToConstants.getSerializer(TypeSerializer.EncodingType.JSON).serialize(result);
		} catch (NoSuchMethodException e) {
			status = 404;
			response = e.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			LOG.error("Call to "+exchange.getRequestURI()+" failed", e);
			status = 500;
			// valueOf turns a null message into the text "null".
			response = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}

		try{
			// HttpExchange reads a length of 0 as chunked encoding; the body still ends when the
			// exchange closes.
			exchange.sendResponseHeaders(status, response.length);
			exchange.getResponseBody().write(response);
		} finally {
			// Closing in finally releases the exchange even when the write fails.
			exchange.close();
		}
	}
}
