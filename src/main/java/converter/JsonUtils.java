/*
 * Converts objects to and from JSON strings with Jackson, building a new ObjectMapper on each
 * call. Both methods swallow every error and return null, so callers cannot tell a failed
 * conversion from a null value.
 */
package converter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtils {
	
	public static String jsonString(Object object){
		ObjectMapper mapper = new ObjectMapper();
		String json_object = null;
		try {
			json_object=	mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			
		}
		return json_object;
		
	}
	
	/**
	 * Returns null on any parse, mapping or I/O error; on success the cast is safe because
	 * readValue already produced an instance of clazz.
	 */
	public static <T> T stringObject( String hc_json,Class<T> clazz){
		ObjectMapper mapper = new ObjectMapper();
		Object object=null;
		try {
			 object =	mapper.readValue(hc_json, clazz);
		} catch (JsonParseException | JsonMappingException e) {
		} catch (IOException e) {
		}
		return (T) object;
		
	}

}
