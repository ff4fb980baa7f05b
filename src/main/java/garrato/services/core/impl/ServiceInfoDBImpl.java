/*
 * Stores and reads service-registry data (services, users, access lists, caller dependencies,
 * realms, service configs and running instances) in a relational database through a pooled JDBC
 * data source. The constructor configures a shared JSON mapper and calls init, which must run
 * before any query because it builds the pool. Each public operation borrows its own connection,
 * runs one prepared statement and returns everything through closeAll in a finally block. Upserts
 * try an UPDATE first and INSERT only when exactly one row was not updated. Service, user, API and
 * caller names are lowercased before most queries, so lookups are case-insensitive only where that
 * lowercasing is applied.
 */
package garrato.services.core.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import garrato.core.GarraToConstants;
import garrato.core.GarraToPropertiesLoader;
import garrato.core.ServiceDef;
import garrato.core.TypeSerializer;
import garrato.services.core.CallStat;
import garrato.services.core.Realm;
import garrato.services.core.ServiceAccess.APIAccess;
import garrato.services.core.ServiceAccess.AccessType;
import garrato.services.core.ServiceConfig;
import garrato.services.core.ServiceInfoDB;
import garrato.services.core.ServiceLocation;
import garrato.services.core.ServicePing;
import garrato.services.core.ServiceRegistry;

import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceInfoDBImpl implements ServiceInfoDB{

	/**
	 * The logger is shared by every instance and only reports failures while closing JDBC
	 * resources.
	 */
	static final Logger LOG = LoggerFactory.getLogger("ServiceInfoDB");
	/**
	 * Assigned by init; every query method calls getConnection on it, so it must be set before any
	 * other method runs.
	 */
	private PoolingDataSource<PoolableConnection> dataSource;
	
	/**
	 * Shared across calls; it turns stored service definitions back into ServiceDef objects in
	 * lookupService.
	 */
	private ObjectMapper mapper = new ObjectMapper();
	
	public ServiceInfoDBImpl() throws Exception{
		// Unknown JSON fields in stored definitions are ignored instead of failing deserialization
		// in lookupService.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		init();
	}
	
	/**
	 * Load the JDBC driver and set up the connection pool
	 * 
	 * @throws Exception
	 */
	public void init() throws Exception{			
		
		// Only the value db2 (any case) selects the DB2 driver; any other value, including a
		// missing property, falls through to the Oracle driver.
		if("db2".equalsIgnoreCase(GarraToPropertiesLoader.getInstance().getProperty("garrato.database"))){
			Class.forName("com.ibm.db2.jcc.DB2Driver");
		} else {
			Class.forName("oracle.jdbc.driver.OracleDriver");
		}
		// The URL comes from the project properties loader, but the user and password come from
		// JVM system properties, so both sources must be set at startup.
		ConnectionFactory factory = new DriverManagerConnectionFactory(
				GarraToPropertiesLoader.getInstance().getProperty("garrato.dbURL"), 
				System.getProperty("garrato.dbUser"), 
				System.getProperty("garrato.dbPassword"));        
        PoolableConnectionFactory pFactory = new PoolableConnectionFactory(factory, null);
        ObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<>(pFactory);
        // The factory and the pool refer to each other: the factory needs the pool to hand back
        // connections it creates, so setPool must follow pool creation.
        pFactory.setPool(connectionPool);
        dataSource = new PoolingDataSource<>(connectionPool);              

	}
	
	
	/**
	 * Each resource is closed in its own try block so a failure on one is logged and the next is
	 * still closed; the order is result set, statement, then connection, which for a pooled
	 * connection returns it to the pool.
	 */
	private void closeAll(Connection connection, Statement statement, ResultSet rs){
		
		 try {
			 if(rs != null)
				 rs.close();
	     } catch (Exception e) {
	         LOG.error("Exception while closing Resultset");  
	     } finally {
	    	 DbUtils.closeQuietly(rs);
	     }
		 
	    try {
	    	if(statement != null)
	    		statement.close();
	    } catch (Exception e) {
	        LOG.error("Exception while closing Statement");  
	    } finally {
	        DbUtils.closeQuietly(statement);
	    }
	     
	    try {
	        if(connection != null)
	        	connection.close();
	    } catch (Exception e) {
	        LOG.error("Exception while closing Connection");  
	    } finally {
	    	DbUtils.closeQuietly(connection);
	    }	
	}
	
	/**
	 * Variant for updates that produce no result set; same per-resource isolation as the
	 * three-argument form.
	 */
	private void closeAll(Connection connection, Statement statement){
					
		try {
				if(statement != null)
					statement.close();
			} catch (Exception e) {
					LOG.error("Exception while closing Statement");  
			} finally {
					DbUtils.closeQuietly(statement);
			}
		     
		    
		try {
			if(connection != null)
		        	connection.close();
		} catch (Exception e) {
			LOG.error("Exception while closing Connection");  
		} finally {
		    	DbUtils.closeQuietly(connection);
		}	
	}
	
	/**
	 * Get the location of the service
	 */
	public ServiceLocation getServiceLocation(String serviceName, int version) throws Exception{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{
	
			connection = dataSource.getConnection();
			// Matches on the lowercased name and exact version; at most the first matching row is
			// used.
			statement = connection.prepareStatement("SELECT * FROM SERVICES WHERE NAME=? AND VERSION=?");
			statement.setString(1, serviceName.toLowerCase());
			statement.setInt(2, version);
			
			rs = statement.executeQuery();
			
			if(rs.next()){
				return getLocation(rs);
			} else {
				return null;
			}
		} finally {
			closeAll(connection, statement, rs);
		}
		
	}
	
	/**
	 * Maps a SERVICES row whose columns are name, version, definition, realm, queue, topic (the
	 * order insertService writes). Column 3 is skipped here. The realm column is resolved through
	 * getRealm(String), which borrows a second pooled connection while the caller's is still open.
	 */
	private synchronized ServiceLocation getLocation(ResultSet rs) throws Exception{
		
		ServiceLocation location = new ServiceLocation();
		location.setServiceName(rs.getString(1));
		location.setServiceVersion(rs.getInt(2));
		location.setRealm(getRealm(rs.getString(4)));
		
		String serviceQ = rs.getString(5);
        String serviceTopic = rs.getString(6);
        
    	// An empty or null queue or topic leaves that property unset rather than storing an empty
    	// string.
    	if(serviceQ != null && !serviceQ.equals(""))
    		location.setServiceQueue(serviceQ);
    	
    	if(serviceTopic != null && !serviceTopic.equals(""))
    		location.setServiceTopic(serviceTopic);
        
		
		return location;
	}
	
	/**
	 * Add a user (insert into USERS table)
	 * 
	 * @param user
	 * @throws Exception
	 */
	public void addUser(String user) throws Exception {
		
		Connection connection = null;
		PreparedStatement statement = null;

		try{
			
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("INSERT INTO USERS VALUES(?)");
			// Stored lowercased, matching how userExists and removeUser search.
			statement.setString(1, user.toLowerCase());
			
			int count = statement.executeUpdate(); 
			
			// Any row count other than one is treated as failure.
			if(count != 1){
				throw new Exception("Unable to add user");
			}
		
		} finally {
			closeAll(connection, statement);
		}
	}
	
	/**
	 * Retrieve all Users
	 * 
	 * @return
	 * @throws Exception
	 */
	public String[] getAllUsers() throws Exception {
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		List<String> users = new ArrayList<>();
		
		try{
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("SELECT * FROM USERS");
			rs = statement.executeQuery();
			
			while(rs.next()){
				users.add(rs.getString(1));
			}
			
		} finally {
			closeAll(connection, statement, rs);
		}
				
		// Returns names as stored (lowercased when added through addUser); an empty table gives an
		// empty array.
		return users.toArray(new String[users.size()]);
		
	}
	
	/**
	 * Check if user exists
	 * @param user
	 * @return
	 * @throws Exception
	 */
	public boolean userExists(String user) throws Exception {
	
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{
	
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("SELECT * FROM USERS WHERE NAME=?");
			statement.setString(1, user.toLowerCase());
			
			rs = statement.executeQuery();
						
			// True when at least one row matches the lowercased name.
			return rs.next();
		} finally {
			closeAll(connection, statement, rs);
		}
	}
	
	/**
	 * Remove a user
	 * 
	 * @param user
	 * @throws Exception
	 */
	public void removeUser(String user) throws Exception {
	
		Connection connection = null;
		PreparedStatement statement = null;
		
		try{
			
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("DELETE FROM USERS WHERE NAME=?");
			statement.setString(1, user.toLowerCase());
			
			int count = statement.executeUpdate(); 
			
			// Throws both when no user matched (count 0) and when more than one row was deleted.
			if(count != 1){
				throw new Exception("Unable to delete User");
			}
			
		} finally {
			closeAll(connection, statement);
		}
	}
	
	/**
	 * Upsert a service into the db
	 * 
	 * @param svc
	 * @throws Exception
	 */
	public void upsertService(ServiceDef svc) throws Exception {
		
		// The definition is serialized to JSON through the project serializer and decoded with the
		// platform default charset.
		String def = new String(GarraToConstants.getSerializer(TypeSerializer.EncodingType.JSON).serialize(svc));
		
		// Updates only the definition so realm, queue and topic of an existing row stay untouched;
		// if not exactly one row changed, a new row is inserted with an empty realm and null queue
		// and topic.
		if(!updateDef(svc.getServiceName(), svc.getServiceVersion(), def)){
			insertService(svc.getServiceName(), svc.getServiceVersion(), "", def, null, null);
		}
		
	}
	
	private void insertService(String svc, int version, String realm, String def, String queue, String topic) throws Exception{		
		
		Connection connection = null;
		PreparedStatement statement = null;

		try{
			connection = dataSource.getConnection();			
			// Values are positional, so the order name, version, definition, realm, queue, topic
			// must match the table and the column indexes read in getLocation and lookupService.
			statement = connection.prepareStatement("INSERT INTO SERVICES VALUES(?, ?, ?, ?, ?, ?)");
			statement.setString(1, svc.toLowerCase());
			statement.setInt(2, version);
			statement.setString(3, def);
			statement.setString(4, realm);
			statement.setString(5, queue);
			statement.setString(6, topic);
			
			int count = statement.executeUpdate(); 
			
			if(count != 1){
				throw new Exception("Unable to create Service");
			}
		
		} finally {
			closeAll(connection, statement);
		}
	}
	
	private boolean updateDef(String svc, int version, String def) throws Exception {		
		
		Connection connection = null;
		PreparedStatement statement = null;
		
		try{
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("UPDATE SERVICES SET DEFINITION=? WHERE NAME=? AND VERSION=?");
			statement.setString(1, def);
			statement.setString(2, svc.toLowerCase());
			statement.setInt(3, version);
			
			int count = statement.executeUpdate();
			
			// Returns true only for exactly one updated row; zero rows makes the caller insert
			// instead.
			return count == 1;
			
		} finally {
			closeAll(connection, statement);
		}
	}
	
	private boolean updateLocation(String svc, int version, String realm, String queue, String topic) throws Exception {		
		
		Connection connection = null;
		PreparedStatement statement = null;
		
		try{
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("UPDATE SERVICES SET REALM=?, QUEUE=?, TOPIC=? WHERE NAME=? AND VERSION=?");
			statement.setString(1, realm);
			statement.setString(2, queue);
			statement.setString(3, topic);
			statement.setString(4, svc.toLowerCase());
			statement.setInt(5, version);
			
			int count = statement.executeUpdate();
			
			// Same exactly-one rule as updateDef; it leaves the definition column alone.
			return count == 1;
			
		} finally {
			closeAll(connection, statement);
		}
	}
	
	/**
	 * Update the service location
	 */
	public void updateServiceLocation(ServiceLocation location) throws Exception {
				
		// The location must carry a non-null realm; only its name is stored.
		String realm = location.getRealm().getName();
			
		// The realm name must already exist in REALMS, matched exactly as given, or the update is
		// refused with an exception.
		if(getRealm(realm) != null){
			if(!updateLocation(location.getServiceName(), location.getServiceVersion(), 
						realm, location.getServiceQueue(), location.getServiceTopic())){
				// A row created here has an empty definition, so lookupService skips it until
				// upsertService fills the definition in.
				insertService(location.getServiceName(), location.getServiceVersion(), realm, "", location.getServiceQueue(), location.getServiceTopic());
			}
		} else {
			throw new Exception("Unknown realm "+realm);
		}
	}

	/**
	 * Remove a service
	 * 
	 * @param serviceName
	 * @param version
	 * @throws Exception
	 */
	public void removeService(String serviceName, int version) throws Exception {
	
		Connection connection = null;
		PreparedStatement statement = null;
		
		try{
			
			connection = dataSource.getConnection();			
			statement = connection.prepareStatement("DELETE FROM SERVICES WHERE NAME=? AND VERSION=?");
			statement.setString(1, serviceName.toLowerCase());
			statement.setInt(2, version);
			
			int count = statement.executeUpdate(); 
			
			// Zero or several deleted rows both count as failure.
			if(count != 1){
				throw new Exception("Unable to delete Service");
			}
			
		} finally {
			closeAll(connection, statement);
		}
	}
	

	/**
	 * Find a list of matching services
	 * 
	 * @param search
	 * @return
	 * @throws Exception
	 */
	public ServiceRegistry[] lookupService(String search) throws Exception {
		
		// A null search becomes empty, so the pattern is %% and every service with a non-null name
		// matches.
		if(search == null)
			search = "";
		
		search = search.toLowerCase();
				
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		List<ServiceRegistry> services = new ArrayList<>();
		
		try{
			
			connection = dataSource.getConnection();			
			statement = connection.prepareStatement("SELECT * FROM SERVICES WHERE NAME LIKE ?");
			// Substring match on the lowercased term, e.g. ord becomes %ord%, which matches
			// orders; any % or _ typed in the search also act as wildcards.
			statement.setString(1, "%"+search+"%");
			
			
			rs = statement.executeQuery();
			
			while(rs.next()){
				
				// Column 3 holds the JSON definition written by upsertService.
				String defStr = rs.getString(3);
				
				// Rows with a null or blank definition, such as those created only by
				// updateServiceLocation, are left out of the result.
				if(defStr != null && !defStr.trim().equals("")){
					
					ServiceRegistry registry = new ServiceRegistry();
					
					registry.setDef(mapper.readValue(defStr, ServiceDef.class));
					// Each returned row also costs a separate realm lookup on another pooled
					// connection.
					registry.setLocation(getLocation(rs));
					
					services.add(registry);
				}
			}
			
			
			return services.toArray(new ServiceRegistry[services.size()]);
		} finally {
			closeAll(connection, statement, rs);
		}
		
	}
	
	
	
	/**
	 * Retrieve the access list for the service
	 * 
	 * @param service
	 * @return
	 * @throws Exception
	 */
	public APIAccess[] getACL(String service) throws Exception {
		
		// A null service becomes the empty string and matches only rows stored with an empty
		// service name.
		service = service == null ? "" : service.toLowerCase();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{
			
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("SELECT * FROM ACL WHERE SERVICE=?");
			statement.setString(1, service);
			
			rs = statement.executeQuery();
			
			List<APIAccess> accesses = new ArrayList<>();
			
			while(rs.next()){
				accesses.add(getAPIAccess(rs));			
			}
									
			return accesses.toArray(new APIAccess[accesses.size()]);
			
		} finally {
			closeAll(connection, statement, rs);
		}
	}
	
	/**
	 * Returns the first row for the lowercased service and API pair, or null when none exists.
	 */
	public APIAccess getACL(String service, String api) throws Exception {
		
		service = service == null ? "" : service.toLowerCase();
		api = api == null ? "" : api.toLowerCase();
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{
			
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("SELECT * FROM ACL WHERE SERVICE=? AND API=?");
			statement.setString(1, service);
			statement.setString(2, api);
			
			rs = statement.executeQuery();
			
			if(rs.next())
				return getAPIAccess(rs);
									
			return null;
			
		} finally {
			closeAll(connection, statement, rs);
		}
	}
	
	/**
	 * ACL columns are service, API, access type and a comma-separated user list. The access type
	 * text must match an AccessType constant exactly or valueOf throws. The user list must be
	 * non-null; upsertACL always writes at least an empty string.
	 */
	private APIAccess getAPIAccess(ResultSet rs) throws SQLException {
		APIAccess access = new APIAccess();
		access.setService(rs.getString(1));
		access.setApi(rs.getString(2));
		access.setAccessType(AccessType.valueOf(rs.getString(3)));
		access.setCallerIdentity(rs.getString(4).split(","));
		
		return access;
	}

	
	public void upsertACL(APIAccess access) throws Exception {
		// Lowercases service and API on the caller's own object, so the change is visible to the
		// caller after the call.
		access.setService(access.getService().toLowerCase());
		access.setApi(access.getApi().toLowerCase());
		
		String userList = "";
		
		// Every non-blank caller is checked with userExists before anything is written, so one
		// unknown user aborts the whole upsert; each check borrows its own connection.
		for(int i=0; i<access.getCallerIdentity().length; i++){
			String caller = access.getCallerIdentity()[i].trim();
			
			if(!caller.equals("")){
				if(!userExists(caller)){
					throw new Exception("User "+caller+" does not exist");
				}
				
				// The untrimmed entry is appended, so spaces and case are kept in the stored list
				// even though the existence check trims and lowercases.
				userList += access.getCallerIdentity()[i];
				
				// The comma is skipped only after the last array position, so a blank last entry
				// leaves a trailing comma: {a, " b", ""} gives a, b, which split later reads back
				// as a and " b".
				if(i != access.getCallerIdentity().length-1){
					userList += ",";
				}
			}	
		}
		
		// Update first, insert when not exactly one row changed.
		if(!updateACL(access, userList)){
			insertACL(access, userList);
		}
		
	}
	
	private boolean updateACL(APIAccess a, String userList) throws Exception{
		Connection connection = null;		
		PreparedStatement statement = null;
		
		try{
			connection = dataSource.getConnection();
			// Service and API arrive already lowercased from upsertACL.
			statement = connection.prepareStatement("UPDATE ACL SET ACLTYPE=?, USERLIST=? WHERE SERVICE=? AND API=?");
			statement.setString(1, a.getAccessType().toString());
			statement.setString(2, userList);
			statement.setString(3, a.getService());
			statement.setString(4, a.getApi());
			
			int count = statement.executeUpdate();
			
			return count == 1;

		} finally {
			closeAll(connection, statement);
		}
	}
	
	private void insertACL(APIAccess a, String userList) throws Exception{
		Connection connection = null;		
		PreparedStatement statement = null;

		try{
			connection = dataSource.getConnection();
			// Column order service, API, access type, user list matches what getAPIAccess reads.
			statement = connection.prepareStatement("INSERT INTO ACL VALUES(?, ?, ?, ?)");
			statement.setString(1, a.getService());
			statement.setString(2, a.getApi());
			statement.setString(3, a.getAccessType().toString());
			statement.setString(4, userList);
			
			int count = statement.executeUpdate(); 
			
			if(count != 1){
				throw new Exception("Unable to create ACL");
			}
		
		} finally {
			closeAll(connection, statement);
		}
	}
	
	public void setDbFile(String dbFile) {
	}

	public void destroy() {
	}

	/**
	 * Records that a caller used a given service version, keeping only the time of the latest call
	 * per caller.
	 */
	public void upsertDependency(String service, int version, String caller) throws Exception {
		service = service.toLowerCase();
		caller = caller.toLowerCase();
		
		if(!updateDependency(service, version, caller)){
			insertDependency(service, version, caller);
		}
	}
	
	private boolean updateDependency(String service, int version, String caller) throws Exception{
		
		Connection connection = null;		
		PreparedStatement statement = null;
		
		try{
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("UPDATE SERVICEUSERS SET LASTCALL=? WHERE SERVICE=? AND VERSION = ? AND CLIENT=?");
			// The timestamp comes from the JVM clock, not the database clock.
			statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			statement.setString(2, service);
			statement.setInt(3, version);
			statement.setString(4, caller);
			
			int count = statement.executeUpdate();
			
			return count == 1;

		} finally {
			closeAll(connection, statement);
		}
	}
	
	private void insertDependency(String service, int version, String caller) throws Exception{
		Connection connection = null;		
		PreparedStatement statement = null;
		
		try{
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("INSERT INTO SERVICEUSERS VALUES(?,?,?,?)");
			statement.setString(1, service);
			statement.setInt(2, version);
			statement.setString(3, caller);
			// The last-call column is always set here, which getCallStat relies on when it calls
			// getTime.
			statement.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			
			int count = statement.executeUpdate();
			
			if(count != 1){
				throw new Exception("Unable to create dependency");
			}
			
		} finally {
			closeAll(connection, statement);
		}
	}
	
	public CallStat[] getDependencies(String service, int version) throws Exception {
		
		// A null service becomes the empty string; the version must match exactly.
		service = service == null ? "" : service.toLowerCase();
		
Connection connection = null;
		
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{
			
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("SELECT * FROM SERVICEUSERS WHERE SERVICE=? AND VERSION=?");
			statement.setString(1, service);
			statement.setInt(2, version);
			
			rs = statement.executeQuery();
			
			List<CallStat> stats = new ArrayList<>();
			
			while(rs.next()){
				stats.add(getCallStat(rs));			
			}
									
			return stats.toArray(new CallStat[stats.size()]);
			
		} finally {
			closeAll(connection, statement, rs);
		}
			
	}
	
	/**
	 * Reads only the client (column 3) and last-call time (column 4) and converts the time to
	 * epoch milliseconds.
	 */
	private CallStat getCallStat(ResultSet rs) throws SQLException {
		CallStat stat = new CallStat();
		stat.setUser(rs.getString(3));
		stat.setLastCall(rs.getTimestamp(4).getTime());
		
		return stat;
	}

	public void addRealm(Realm realm) throws Exception {
			
		Connection connection = null;		
		PreparedStatement statement = null;

		try{
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("INSERT INTO REALMS VALUES(?,?)");
			// The name is stored as given, without lowercasing, and getRealm(String) matches it
			// exactly.
			statement.setString(1, realm.getName());
			// The realm is stored as its URL form, which getRealm(ResultSet) turns back into a
			// Realm with Realm.parse.
			statement.setString(2, realm.toURL());
			
			int count = statement.executeUpdate(); 
			
			if(count != 1){
				throw new Exception("Unable to create realm");
			}
		
		} finally {
			closeAll(connection, statement);
		}
	}
	
public Realm[] getAllRealms() throws Exception{
		
		Connection connection = null;		
		PreparedStatement statement = null;
		ResultSet rs = null;

		try{
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("SELECT * FROM REALMS");
			rs =  statement.executeQuery();
			
			List<Realm> realms = new ArrayList<>();
			
			while(rs.next()){
				// Realms with a blank URL come back as null and are left out.
				Realm r = getRealm(rs);
				
				if(r != null)
					realms.add(r);
				
			}
			
			return realms.toArray(new Realm[realms.size()]);
		} finally {
			closeAll(connection, statement, rs);
		}
	}

	public ServiceConfig getServiceConfig(String service, int version) throws Exception {
		
		Connection connection = null;		
		PreparedStatement statement = null;
		ResultSet rs = null;

		try{
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("SELECT * FROM SERVICECONFIG WHERE SERVICE=? AND VERSION=?");
			// The service name is lowercased and must be non-null; null is returned when no config
			// exists.
			statement.setString(1, service.toLowerCase());
			statement.setInt(2, version);
						
			rs = statement.executeQuery();
			
			if(rs.next()){
				ServiceConfig config = new ServiceConfig();
				config.setServiceName(rs.getString(1));
				config.setServiceVersion(rs.getInt(2));
				config.setServiceConfig(rs.getString(3));
				
				return config;
			} else {
				return null;
			}
		} finally {
			closeAll(connection, statement, rs);
		}
	}

	public void upsertServiceConfig(ServiceConfig config) throws Exception {
		// Update first; insert only when exactly one row was not updated.
		if(!updateServiceConfig(config.getServiceName(), config.getServiceVersion(), config.getServiceConfig())){
			insertServiceConfig(config.getServiceName(), config.getServiceVersion(), config.getServiceConfig());
		}
		
	}
	
	
	private boolean updateServiceConfig(String service, int version, String config) throws Exception{
		Connection connection = null;		
		PreparedStatement statement = null;
		
		try{
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("UPDATE SERVICECONFIG SET CONFIG=? WHERE SERVICE=? AND VERSION = ?");
			statement.setString(1, config);
			// Lowercases the name so it lines up with the lowercased name that insertServiceConfig
			// stores.
			statement.setString(2, service == null ? null : service.toLowerCase());
			statement.setInt(3, version);
			
			int count = statement.executeUpdate();
			
			return count == 1;

		} finally {
			closeAll(connection, statement);
		}
	}
	
	private void insertServiceConfig(String svc, int version, String config) throws Exception{		
		
		Connection connection = null;
		PreparedStatement statement = null;

		try{
			connection = dataSource.getConnection();			
			statement = connection.prepareStatement("INSERT INTO SERVICECONFIG VALUES(?, ?, ?)");
			statement.setString(1, svc.toLowerCase());
			statement.setInt(2, version);
			statement.setString(3, config);
			
			int count = statement.executeUpdate(); 
			
			if(count != 1){
				throw new Exception("Unable to create ServiceConfig");
			}
		
		} finally {
			closeAll(connection, statement);
		}
	}
	
	
	/**
	 * Looks up a realm by exact, case-sensitive name; returns null both when no row matches and
	 * when the stored URL is blank.
	 */
	private Realm getRealm(String name) throws Exception {
		Connection connection = null;
		
		PreparedStatement statement = null;
		ResultSet rs = null;

		try{
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("SELECT * FROM REALMS WHERE NAME=?");
			statement.setString(1, name);
			rs = statement.executeQuery();
			
			if(rs.next()){
				return getRealm(rs);
			} else {
				return null;
			}
		} finally {
			closeAll(connection, statement, rs);
		}
	}
	
	/**
	 * Column 1 is the name and column 2 the URL; an unparseable URL surfaces as
	 * URISyntaxException.
	 */
	private Realm getRealm(ResultSet rs) throws URISyntaxException, SQLException {
		String url = rs.getString(2);
		
		if(url != null && !url.trim().equals("")){
			Realm r = Realm.parse(rs.getString(2));			
			r.setName(rs.getString(1));
			
			return r;
		}
		
		return null;
		
	}
	
	/**
	 * The service name is matched as given, without lowercasing, and must be non-null; an empty
	 * name selects every instance of every service.
	 */
	public Map<String, ServicePing> getServiceInstances(String service, int version) throws Exception {
				
		Map<String, ServicePing> locations = new HashMap<>();
		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{

			connection = dataSource.getConnection(); 
			
			if(service.equals("")){
				statement = connection.prepareStatement("SELECT * FROM SERVICEINSTANCES");
			} else {
				statement = connection.prepareStatement("SELECT * FROM SERVICEINSTANCES WHERE SERVICE=?");
				statement.setString(1, service);
			}
			
			rs = statement.executeQuery();

			while(rs.next()){
				
				// an instance id seen twice is dropped from the result
				if(!locations.containsKey(rs.getString(3))){
					// Only name, version and instance id are read; the status and timestamp
					// columns are ignored.
					ServicePing ping = new ServicePing();
					ping.setServiceName(rs.getString(1));
					ping.setServiceVersion(rs.getInt(2));
					ping.setId(rs.getString(3));
					
					locations.put(rs.getString(3), ping);
				} else {
					// A third row with the same id puts it back, so an id appears in the result
					// only when it occurs an odd number of times.
					locations.remove(rs.getString(3));
				}
				
			}		
			
			return locations;
		} finally {
			closeAll(connection, statement, rs);
		}
	}
	
		
	public void newServiceInstance(ServicePing ping) throws Exception{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{
			
			connection = dataSource.getConnection(); 
			
			// Checks for an existing row first, on a separate connection that is returned before
			// the insert begins.
			statement = connection.prepareStatement("SELECT * FROM SERVICEINSTANCES WHERE SERVICE=? AND VERSION=? and INSTANCE=?");
			statement.setString(1, ping.getServiceName());
			statement.setInt(2, ping.getServiceVersion());
			statement.setString(3, ping.getId());			
			
			rs = statement.executeQuery();
			
			// An already-registered instance is left unchanged; the return still runs the finally
			// block and closes the resources.
			if(rs.next())
				return;

		} finally {
			closeAll(connection, statement, rs);
		}
		
		
		try{
			
			connection = dataSource.getConnection(); 
			
			statement = connection.prepareStatement("INSERT INTO SERVICEINSTANCES VALUES(?, ?, ?,?,?)");
			statement.setString(1, ping.getServiceName());
			statement.setInt(2, ping.getServiceVersion());
			statement.setString(3, ping.getId());
			// New instances are always recorded with status UP and the current JVM time.
			statement.setString(4, "UP");
			statement.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			
			statement.executeUpdate();

		} finally {
			closeAll(connection, statement);
		}
		
	}
	
	public void delServiceInstance(ServicePing ping) throws Exception{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{
			
			connection = dataSource.getConnection();
			// Deletes by instance id alone, so matching rows for any service or version are all
			// removed.
			statement = connection.prepareStatement("DELETE FROM SERVICEINSTANCES WHERE INSTANCE=?");
			statement.setString(1, ping.getId());	
			
			statement.executeUpdate();

		} finally {
			closeAll(connection, statement, rs);
		}
	}
	
	/**
	 * Unlike getServiceInstances, every row is returned, including repeated instance ids.
	 */
	public ServicePing[] getAllServiceInstances() throws Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		
		try{
			
			connection = dataSource.getConnection();
			statement = connection.prepareStatement("SELECT * FROM SERVICEINSTANCES");
						
			rs = statement.executeQuery();
			
			List<ServicePing> pings = new ArrayList<>();
			
			while(rs.next()){
				ServicePing ping = new ServicePing();
				ping.setServiceName(rs.getString(1));
				ping.setServiceVersion(rs.getInt(2));
				ping.setId(rs.getString(3));
				pings.add(ping);
			}
			
			return pings.toArray(new ServicePing[pings.size()]);
		} finally {
			closeAll(connection, statement, rs);
		}
	}
}
