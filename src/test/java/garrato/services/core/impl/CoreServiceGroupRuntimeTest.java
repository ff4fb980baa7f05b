/*
 * Runs the core service group once for all tests against an in-memory H2 database and checks each
 * admin and locator api over real HTTP. start picks a free port and passes it and the database URL
 * as system properties, which GarraToPropertiesLoader prefers over garrato.properties, then starts
 * the group. post, call and assertFails send a JSON array of arguments to /name/version/api and
 * check the status and body. All tests share one database whose rows persist between them, so each
 * test uses its own names.
 */
package garrato.services.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the core service group on a free port and an in-memory H2 database and calls it over HTTP
 *
 */
public class CoreServiceGroupRuntimeTest {

	/**
	 * One client and mapper serve every test; port is set once in start and read by post.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static int port;

	@BeforeAll
	public static void start() throws Exception {
		// Binding port 0 lets the operating system pick a free port; the socket is closed straight
		// away so the server can bind that port.
		ServerSocket socket = new ServerSocket(0);
		try{
			port = socket.getLocalPort();
		} finally {
			socket.close();
		}
		// These are set before main runs, so that getProperty returns them instead of the file's
		// values.
		System.setProperty("garrato.port", String.valueOf(port));
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// and INIT runs schema.sql from the classpath when a connection opens.
		System.setProperty("garrato.dbURL", "jdbc:h2:mem:garrato;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
		CoreServiceGroupRuntime.main(new String[0]);
	}

	private static HttpResponse<String> post(String path, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:"+port+"/"+path))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** Calls an api that must answer 200 and returns its JSON result */
	private static JsonNode call(String path, String body) throws Exception {
		HttpResponse<String> response = post(path, body);
		// The response body is passed as the failure message, so a non-200 answer shows the
		// server's error text.
		assertEquals(200, response.statusCode(), response.body());
		// Void apis return null, which the server writes as JSON null.
		return MAPPER.readTree(response.body());
	}

	private static void assertFails(String path, String body, int status, String message) throws Exception {
		HttpResponse<String> response = post(path, body);
		// Error answers are plain text, so the body is compared to the exception message exactly.
		assertEquals(status, response.statusCode());
		assertEquals(message, response.body());
	}

	@Test
	public void startServesBothServicesAndAnswers404ForUnknownOnes() throws Exception {
		// An empty array calls the api with no arguments.
		assertTrue(call("locator/1/getAllServiceInstances", "[]").isArray());
		assertTrue(call("admin/1/getAllRealms", "[]").isArray());
		// A known context with an unknown api answers 404 with the NoSuchMethodException message.
		assertFails("admin/1/noSuchApi", "[]", 404, "Unknown api noSuchApi");
		// No context matches /nosuch/1/, so HttpServer itself answers 404.
		assertEquals(404, post("nosuch/1/getAllRealms", "[]").statusCode());
	}

	@Test
	public void servicesAreRegisteredPlacedFoundAndRemoved() throws Exception {
		call("admin/1/addRealm", "[{\"name\":\"prod\",\"url\":\"http://prod.local:9000\"}]");
		assertFails("admin/1/updateServiceLocation", "[{\"serviceName\":\"orders\",\"serviceVersion\":1,\"realm\":{\"name\":\"nowhere\"}}]",
				500, "Unknown realm nowhere");

		// placed before it has a definition: lookupService leaves it out until upsertService updates it
		call("admin/1/updateServiceLocation", "[{\"serviceName\":\"Orders\",\"serviceVersion\":1,\"realm\":{\"name\":\"prod\"},\"serviceQueue\":\"orders.q\"}]");
		assertEquals(0, call("locator/1/lookupService", "[\"orders\"]").size());
		call("admin/1/upsertService", "[{\"serviceName\":\"Orders\",\"serviceVersion\":1}]");
		// Version 2 is a second definition of the same name, so the search below finds two
		// entries.
		call("admin/1/upsertService", "[{\"serviceName\":\"Orders\",\"serviceVersion\":2}]");

		// "ORD" matches "Orders" in another case, and both versions come back even though only
		// version 1 has a location.
		JsonNode found = call("locator/1/lookupService", "[\"ORD\"]");
		assertEquals(2, found.size());
		// Arguments are positional, the name and then the version, bound to
		// getServiceLocation(String, int).
		JsonNode location = call("locator/1/getServiceLocation", "[\"orders\",1]");
		assertEquals("orders.q", location.get("serviceQueue").asText());
		assertEquals("http://prod.local:9000", location.get("realm").get("url").asText());

		call("admin/1/removeService", "[\"orders\",1]");
		assertTrue(call("locator/1/getServiceLocation", "[\"orders\",1]").isNull());
		// Removing a service that is already gone answers 500 with this message.
		assertFails("admin/1/removeService", "[\"orders\",1]", 500, "Unable to delete Service");
	}

	@Test
	public void usersAreAddedListedCheckedAndRemoved() throws Exception {
		call("admin/1/addUser", "[\"Carol\"]");
		// The user added as "Carol" is expected to be listed as "carol".
		assertTrue(call("admin/1/getAllUsers", "[]").toString().contains("\"carol\""));
		assertTrue(call("admin/1/userExists", "[\"carol\"]").asBoolean());
		call("admin/1/removeUser", "[\"carol\"]");
		assertFalse(call("admin/1/userExists", "[\"carol\"]").asBoolean());
		assertFails("admin/1/removeUser", "[\"carol\"]", 500, "Unable to delete User");
	}

	@Test
	public void realmsAreAddedAndListed() throws Exception {
		call("admin/1/addRealm", "[{\"name\":\"test\",\"url\":\"amqp://broker.local:5672\"}]");
		// The url comes back as plain text inside the realm's JSON.
		assertTrue(call("admin/1/getAllRealms", "[]").toString().contains("{\"name\":\"test\",\"url\":\"amqp://broker.local:5672\"}"));
	}

	@Test
	public void aclsAreInsertedUpdatedAndRead() throws Exception {
		call("admin/1/addUser", "[\"dave\"]");
		// An ACL that names a caller who is not a user is rejected with 500 and this message.
		assertFails("admin/1/upsertACL", "[{\"service\":\"billing\",\"api\":\"pay\",\"accessType\":\"ALLOW\",\"callerIdentity\":[\"mallory\"]}]",
				500, "User mallory does not exist");

		// These three calls expect service, api and caller to match regardless of case: the second
		// replaces the first rule, and the third adds a rule for another api.
		call("admin/1/upsertACL", "[{\"service\":\"Billing\",\"api\":\"Pay\",\"accessType\":\"ALLOW\",\"callerIdentity\":[\"dave\"]}]");
		call("admin/1/upsertACL", "[{\"service\":\"billing\",\"api\":\"pay\",\"accessType\":\"DENY\",\"callerIdentity\":[\"dave\"]}]");
		call("admin/1/upsertACL", "[{\"service\":\"billing\",\"api\":\"refund\",\"accessType\":\"ALLOW\",\"callerIdentity\":[\"Dave\"]}]");

		// Two rules remain for billing, one for pay and one for refund.
		assertEquals(2, call("admin/1/getACL", "[\"billing\"]").size());
		JsonNode access = call("admin/1/getACL", "[\"billing\",\"PAY\"]");
		assertEquals("DENY", access.get("accessType").asText());
		// The caller is expected to come back lowercased.
		assertEquals("[\"dave\"]", access.get("callerIdentity").toString());
	}

	@Test
	public void serviceConfigsAreUpsertedAndRead() throws Exception {
		call("admin/1/upsertServiceConfig", "[{\"serviceName\":\"Mailer\",\"serviceVersion\":1,\"serviceConfig\":\"a=1\"}]");
		// The same pair in another case replaces the first config instead of adding a second one.
		call("admin/1/upsertServiceConfig", "[{\"serviceName\":\"mailer\",\"serviceVersion\":1,\"serviceConfig\":\"a=2\"}]");
		assertEquals("a=2", call("admin/1/getServiceConfig", "[\"MAILER\",1]").get("serviceConfig").asText());
	}

	@Test
	public void dependenciesAreUpsertedAndRead() throws Exception {
		call("locator/1/upsertDependency", "[\"Stock\",1,\"Shop\"]");
		// This call differs from the one above only in case, so it is expected to update the same
		// record; lastCall is not checked.
		call("locator/1/upsertDependency", "[\"stock\",1,\"shop\"]");
		JsonNode callers = call("admin/1/getDependencies", "[\"stock\",1]");
		assertEquals(1, callers.size());
		assertEquals("shop", callers.get(0).get("user").asText());
	}

	@Test
	public void serviceInstancesAreAddedOnceListedAndDeleted() throws Exception {
		String ping = "{\"serviceName\":\"cart\",\"serviceVersion\":1,\"id\":\"cart-a\"}";
		// Registering the same instance twice is expected to leave one registration.
		call("locator/1/newServiceInstance", "["+ping+"]");
		call("locator/1/newServiceInstance", "["+ping+"]");
		call("locator/1/newServiceInstance", "[{\"serviceName\":\"cart\",\"serviceVersion\":1,\"id\":\"cart-b\"}]");
		// an instance id seen twice is dropped from the result
		call("locator/1/newServiceInstance", "[{\"serviceName\":\"cart\",\"serviceVersion\":2,\"id\":\"cart-b\"}]");

		// The map is keyed by instance id; a size of one means cart-b is left out.
		JsonNode instances = call("locator/1/getServiceInstances", "[\"cart\",1]");
		assertEquals(1, instances.size());
		assertEquals("cart", instances.get("cart-a").get("serviceName").asText());
		// An empty service name asks for the instances of every service.
		assertTrue(call("locator/1/getServiceInstances", "[\"\",1]").has("cart-a"));
		// getAllServiceInstances still lists three cart registrations, cart-a once and cart-b
		// twice, counted by their serviceName fields.
		assertEquals(3, call("locator/1/getAllServiceInstances", "[]").findValues("serviceName").stream().filter(n -> n.asText().equals("cart")).count());

		// Deletion is matched by sending the same ping that was registered.
		call("locator/1/delServiceInstance", "["+ping+"]");
		assertFalse(call("locator/1/getServiceInstances", "[\"cart\",1]").has("cart-a"));
	}
}
