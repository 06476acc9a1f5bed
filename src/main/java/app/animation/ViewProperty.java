/*
 * Names of View float properties that ObjectAnimator sets by reflection; getName returns the
 * string passed to ofFloat.
 */
package app.animation;

public enum ViewProperty
{
	ALPHA("alpha"),
	ROTATION_X("rotationX"),
	ROTATION_Y("rotationY"),
	SCALE_X("scaleX"),
	SCALE_Y("scaleY"),
	SCROLL_X("scrollX"),
	SCROLL_Y("scrollY"),
	TRANSLATION_X("translationX"),
	TRANSLATION_Y("translationY"),
	ROTATION("rotation"),
	X("x"),
	Y("y");

	private String name;

	private ViewProperty(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
