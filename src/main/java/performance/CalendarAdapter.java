package performance;

public class CalendarAdapter {
}
