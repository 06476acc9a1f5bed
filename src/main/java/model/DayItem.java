package model;

public class DayItem {
}
