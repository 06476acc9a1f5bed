package report;

public class ReportItem {
}
