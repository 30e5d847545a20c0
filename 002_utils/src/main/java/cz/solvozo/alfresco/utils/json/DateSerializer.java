/*
 * Writes a Date to JSON through Jackson as whole seconds since the epoch, and writes nothing when
 * the date is null.
 */
package cz.solvozo.alfresco.utils.json;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class DateSerializer extends JsonSerializer<Date> {

	@Override
	public void serialize(Date date, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		if (date != null) {
			// Integer division drops the milliseconds: 1399371630999 becomes 1399371630.
			jgen.writeNumber(date.getTime() / 1000);
		}
	}
	
}
