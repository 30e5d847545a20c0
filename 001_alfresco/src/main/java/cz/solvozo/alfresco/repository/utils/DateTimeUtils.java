package cz.solvozo.alfresco.repository.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTimeUtils {

	// one format a thread, as a format is not safe to share
	private static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	public static String date2String(GregorianCalendar calendar) {
		return sdf.get().format(calendar.getTime());
	}
	
	public static String date2String(Date time) {
		return sdf.get().format(time);
	}
	
    public static GregorianCalendar getNearestDatetime(String time) throws ParseException
    {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // Parsing in GMT makes the value plain milliseconds since midnight, e.g. "01:30:00" gives
        // 5,400,000.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));   // important
        long ms = sdf.parse(time).getTime();

        // date
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar calendar = new GregorianCalendar(now.get(Calendar.YEAR),now.get(Calendar.MONTH),now.get(Calendar.DAY_OF_MONTH));

        // ms, set as the clock time of that day, so a daylight saving change does not shift it
        calendar.set(Calendar.MILLISECOND, (int) ms);

        // if in past, return nearest future time
        if(calendar.compareTo(now)<=0) {
            calendar.add(Calendar.DAY_OF_MONTH,+1);
        }

        return calendar;
    }

}
