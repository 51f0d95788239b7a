// Stand-in for the unserved hellocharts library (a modified fork), written from the app's calls
// only: it holds what the app sets and gives back what the app and the two chart views read.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis of a line chart: its ticks and how they are shown.
 */
public class Axis {

    private List<AxisValue> values = new ArrayList<AxisValue>();
    private String name = "";
    private int textColor = 0xFFDDDDDD;
    private int textSize = 12;
    private boolean hasLines = false;
    private boolean hasTiltedLabels = false;
    private boolean inside = false;

    public Axis setValues(List<AxisValue> values) {
        this.values = values;
        return this;
    }

    public Axis setName(String name) {
        this.name = name;
        return this;
    }

    public Axis setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /**
     * In sp.
     */
    public Axis setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    /**
     * Whether a grid line is drawn across the chart at each tick.
     */
    public Axis setHasLines(boolean hasLines) {
        this.hasLines = hasLines;
        return this;
    }

    public Axis setHasTiltedLabels(boolean hasTiltedLabels) {
        this.hasTiltedLabels = hasTiltedLabels;
        return this;
    }

    /**
     * Whether the labels are drawn inside the chart area instead of beside it.
     */
    public Axis setInside(boolean inside) {
        this.inside = inside;
        return this;
    }
}
