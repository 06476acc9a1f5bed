package app.calvotix.model;

public class MatchItem {
}
