package drawing;

import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.PathParser;

/**
 * One path of a letter from the stroke paths file: its SVG path data and whether it is drawn as a
 * stroke (the line a learner traces) or filled (the letter's shape). Coordinates are in the file's
 * 100 x 100 box.
 */
public class PathItem {
    public String pathData = "";
    public Paint.Style style = Paint.Style.STROKE;

    public void setPath(String pathData) {
        this.pathData = pathData;
    }

    public String getPathData() {
        return pathData;
    }

    public void setStyle(Paint.Style style) {
        this.style = style;
    }

    public Paint.Style getStyle() {
        return style;
    }

    /**
     * The path in the file's coordinates, or an empty path when the data does not parse.
     */
    public Path getPath() {
        try {
            Path path = PathParser.createPathFromPathData(pathData);
            return path != null ? path : new Path();
        } catch (RuntimeException e) {
            return new Path();
        }
    }
}
