package parser;

public class IdListParser {
}
