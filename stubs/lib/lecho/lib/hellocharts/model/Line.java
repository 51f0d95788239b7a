// Stand-in for the unserved hellocharts library (a modified fork), written from the app's calls
// only: it holds what the app sets and gives back what the app and the two chart views read.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through points. Added in this fork: setColorValues, a colour for each point, in the
 * order of the points; the part of the line that reaches a point takes that point's colour, and
 * points without one take the line's colour.
 */
public class Line {

    private List<PointValue> values = new ArrayList<PointValue>();
    private List<Integer> colorValues = new ArrayList<Integer>();
    private int color = 0xFF33B5E5;
    /**
     * In dp, as pointRadius.
     */
    private int strokeWidth = 3;
    private int pointRadius = 6;
    private ValueShape shape = ValueShape.CIRCLE;
    private boolean cubic = false;
    private boolean filled = false;
    private boolean hasLabels = false;
    private boolean hasLines = true;
    private boolean hasPoints = true;

    public Line(List<PointValue> values) {
        if (values != null) {
            this.values = values;
        }
    }

    public List<PointValue> getValues() {
        return values;
    }

    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }

    public Line setColorValues(List<Integer> colorValues) {
        this.colorValues = colorValues == null ? new ArrayList<Integer>() : colorValues;
        return this;
    }

    /**
     * The colour of the point at index: its own from setColorValues, else the line's.
     */
    public int getPointColor(int index) {
        if (index >= 0 && index < colorValues.size() && colorValues.get(index) != null) {
            return colorValues.get(index);
        }
        return color;
    }

    public Line setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public Line setPointRadius(int pointRadius) {
        this.pointRadius = pointRadius;
        return this;
    }

    public int getPointRadius() {
        return pointRadius;
    }

    public Line setShape(ValueShape shape) {
        this.shape = shape;
        return this;
    }

    public Line setCubic(boolean cubic) {
        this.cubic = cubic;
        return this;
    }

    public Line setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }

    public Line setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        return this;
    }

    public Line setHasLines(boolean hasLines) {
        this.hasLines = hasLines;
        return this;
    }

    public boolean hasLines() {
        return hasLines;
    }

    public Line setHasPoints(boolean hasPoints) {
        this.hasPoints = hasPoints;
        return this;
    }

    public boolean hasPoints() {
        return hasPoints;
    }
}
