package data;

public class GameDataLoadTask {
}
