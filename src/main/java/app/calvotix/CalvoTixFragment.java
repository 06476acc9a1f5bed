package app.calvotix;

public class CalvoTixFragment {
}
