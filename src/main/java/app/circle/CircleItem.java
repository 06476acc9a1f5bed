package app.circle;

public class CircleItem {
}
