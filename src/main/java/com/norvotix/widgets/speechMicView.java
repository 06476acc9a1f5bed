package com.norvotix.widgets;

public class speechMicView {
}
