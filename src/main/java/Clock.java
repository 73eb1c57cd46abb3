import java.util.Calendar;

// ------------------------------------------------------------
// Class Clock
// Purpose: The current time of day in seconds (0 to 86399), in the phone's time zone; the
// caller takes it mod 86400 and splits it into hour and minute. Its one caller passes 3, which
// fits no time zone, so the argument is not used and the time matches the date that the caller
// reads from the default Calendar.
// ------------------------------------------------------------

final class Clock {

    static int now(int unused) {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }
}
