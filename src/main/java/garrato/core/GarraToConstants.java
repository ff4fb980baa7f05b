package garrato.core;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Constants and shared helpers of the framework
 *
 */
public class GarraToConstants {

	/**
	 * Shared by every call and never reconfigured after construction.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final TypeSerializer JSON_SERIALIZER = new TypeSerializer() {

		public byte[] serialize(Object object) throws Exception {
			return MAPPER.writeValueAsBytes(object);
		}

		public <T> T deserialize(byte[] data, Class<T> type) throws Exception {
			return MAPPER.readValue(data, type);
		}
	};

	/**
	 * Get the serializer of an encoding
	 *
	 * @param type
	 * @return
	 */
	public static TypeSerializer getSerializer(TypeSerializer.EncodingType type) {
		// Every encoding type answers the JSON serializer, since JSON is the only type the enum
		// holds.
		return JSON_SERIALIZER;
	}
}
