// Stand-in for the host platform: turns objects into JSON.
package kd.bos.dataentity.serialization;

import net.sf.json.JSONObject;

public class SerializationUtils {

	public static String toJsonString(Object value) {
		return JSONObject.fromObject(value).toString();
	}
}
