package com.norvotix.activities.baseGames;

public class ColorPalette {
}
