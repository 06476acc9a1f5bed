package app.data;

public class HiddenIndexBuilder {
}
