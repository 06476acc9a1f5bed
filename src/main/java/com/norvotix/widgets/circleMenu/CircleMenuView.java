package com.norvotix.widgets.circleMenu;

public class CircleMenuView {
}
