package cz.solvozo.alfresco.repository.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateTimeUtilsTest {

	@Test
	public void nearestDatetimeIsTodayOrTomorrow() throws Exception {
		GregorianCalendar today = new GregorianCalendar();
		GregorianCalendar later = DateTimeUtils.getNearestDatetime("23:59:59");
		assertEquals(today.get(Calendar.DAY_OF_YEAR), later.get(Calendar.DAY_OF_YEAR));
		assertEquals(23, later.get(Calendar.HOUR_OF_DAY));

		GregorianCalendar earlier = DateTimeUtils.getNearestDatetime("00:00:00");
		today.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(today.get(Calendar.DAY_OF_YEAR), earlier.get(Calendar.DAY_OF_YEAR));
		assertEquals(0, earlier.get(Calendar.HOUR_OF_DAY));
	}
}
