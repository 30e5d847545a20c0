/*
 * Checks DateTimeUtils: getNearestDatetime gives the next moment with the given time of day, today
 * when it is still ahead and tomorrow otherwise, and date2String gives the same text as a
 * "yyyy-MM-dd HH:mm:ss" SimpleDateFormat while eight threads call it at once.
 */
package cz.solvozo.alfresco.repository.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class DateTimeUtilsTest {

	@Test
	public void nearestDatetimeIsTodayOrTomorrow() throws Exception {
		GregorianCalendar today = new GregorianCalendar();
		GregorianCalendar later = DateTimeUtils.getNearestDatetime("23:59:59");
		assertEquals(today.get(Calendar.DAY_OF_YEAR), later.get(Calendar.DAY_OF_YEAR));
		assertEquals(23, later.get(Calendar.HOUR_OF_DAY));

		GregorianCalendar earlier = DateTimeUtils.getNearestDatetime("00:00:00");
		// Moving the reference calendar a day ahead also crosses month and year ends correctly, so
		// its DAY_OF_YEAR is tomorrow's.
		today.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(today.get(Calendar.DAY_OF_YEAR), earlier.get(Calendar.DAY_OF_YEAR));
		assertEquals(0, earlier.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void formatsOnManyThreadsAtOnce() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<String> expected = new ArrayList<>();
		List<Future<String>> results = new ArrayList<>();
		for (int t = 0; t < 8; t++) {
			// Thread t gets t times about 428 days plus t times 1 h 2 min 3 s, so each thread
			// formats a different date and time.
			final Date date = new Date(t * 37_000_000_000L + t * 3_723_000L);
			final String wanted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
			expected.add(wanted);
			// Each task formats 20000 times and returns the first string that differs, so
			// interference between threads shows up as a wrong value in the assertion.
			results.add(pool.submit(() -> {
				for (int i = 0; i < 20000; i++) {
					String formatted = DateTimeUtils.date2String(date);
					if (!formatted.equals(wanted)) {
						return formatted;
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
