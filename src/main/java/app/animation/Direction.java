/*
 * Marks whether an effect animates a view in or out.
 */
package app.animation;

public enum Direction
{
	IN, OUT;

	private Direction()
	{
	}
}
