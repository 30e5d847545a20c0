/*
 * Checks that DateDeserializer reads "yyyy-MM-ddTHH:mm:ss" text as local time and rejects other
 * text with an IOException, that DateSerializer writes whole epoch seconds, and that parsing from
 * eight threads at once returns the right dates.
 */
package cz.solvozo.alfresco.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.junit.Test;

public class DateJsonTest {

	/**
	 * A bean with the serializer on its getter, so ObjectMapper writes its date as a number.
	 */
	public static class Dated {
		private final Date date;

		Dated(Date date) {
			this.date = date;
		}

		@JsonSerialize(using = DateSerializer.class)
		public Date getDate() {
			return date;
		}
	}

	private static Date parse(String json) throws Exception {
		// nextToken moves onto the string value before the deserializer reads it, and a null
		// context is passed.
		JsonParser parser = new ObjectMapper().getJsonFactory().createJsonParser(json);
		parser.nextToken();
		return new DateDeserializer().deserialize(parser, null);
	}

	@Test
	public void readsLocalDateTimesAndWritesEpochSeconds() throws Exception {
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2014-05-06 10:20:30"), parse("\"2014-05-06T10:20:30\""));
		try {
			parse("\"yesterday\"");
			fail("unparsable text");
		} catch (IOException e) {
			// expected
		}
		// 1500 ms gives 1, so the half second is dropped rather than rounded half up.
		assertEquals("{\"date\":1}", new ObjectMapper().writeValueAsString(new Dated(new Date(1500))));
	}

	@Test
	public void readsOnManyThreadsAtOnce() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Date> expected = new ArrayList<>();
		List<Future<Date>> results = new ArrayList<>();
		for (int t = 0; t < 8; t++) {
			// For t = 0 the text is "2010-01-10T10:20:30", and for t = 7 it is
			// "2017-08-17T17:27:37", so each thread parses its own date.
			final String text = "201" + t + "-0" + (t + 1) + "-1" + t + "T1" + t + ":2" + t + ":3" + t;
			final Date wanted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(text);
			expected.add(wanted);
			// Each task parses 20000 times and returns the first date that differs, so
			// interference between threads fails the assertion.
			results.add(pool.submit(() -> {
				for (int i = 0; i < 20000; i++) {
					Date date = parse("\"" + text + "\"");
					if (!date.equals(wanted)) {
						return date;
					}
				}
				return wanted;
			}));
		}
		for (int t = 0; t < 8; t++) {
			assertEquals(expected.get(t), results.get(t).get());
		}
		pool.shutdown();
	}
}
