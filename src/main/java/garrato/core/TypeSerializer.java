package garrato.core;

/**
 * Turns objects into bytes and back
 *
 */
public interface TypeSerializer {

	/**
	 * JSON is the only encoding; getSerializer answers it for every type.
	 */
	enum EncodingType {
		JSON
	}

	/**
	 * Serialize an object
	 */
	byte[] serialize(Object object) throws Exception;

	/**
	 * Deserialize bytes into an object of the given type
	 */
	<T> T deserialize(byte[] data, Class<T> type) throws Exception;
}
