package zoom;

/**
 * What ZoomImageView tells its owner: the shown part moved (offset of the image from its centred
 * place, in view pixels), the zoom changed (1 = fitted, up to getMaxScale()), a touch, and the
 * request to close (a single tap).
 */
public interface ZoomListener {
    void onPositionChanged(float xPos, float yPos);

    void onScaleChanged(float currentScale);

    void onTouch(float x, float y);

    void onClose();
}
