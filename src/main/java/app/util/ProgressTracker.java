package app.util;

public class ProgressTracker {
}
