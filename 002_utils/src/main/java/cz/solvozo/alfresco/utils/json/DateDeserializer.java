package cz.solvozo.alfresco.utils.json;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class DateDeserializer extends JsonDeserializer<Date> {

	/**
	 * Input is expected as "yyyy-MM-ddTHH:mm:ss"; each "T" is removed first, so
	 * "2014-05-06T10:20:30" becomes "2014-05-0610:20:30". One format a thread, as a format is not
	 * safe to share.
	 */
	private static final ThreadLocal<DateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-ddHH:mm:ss"));
	
	@Override
	public Date deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
		try {
			String dt = jp.getText();
			
			dt = dt.replace("T", "");
			
			return dateFormat.get().parse(dt);
		} catch (ParseException e) {
			// A text that cannot be parsed fails as IOException, not as null.
			throw new IOException(e);
		}
	}

}
