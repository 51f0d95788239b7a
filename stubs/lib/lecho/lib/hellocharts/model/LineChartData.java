// Stand-in for the unserved hellocharts library (a modified fork), written from the app's calls
// only: it holds what the app sets and gives back what the app and the two chart views read.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a line chart and its axes.
 */
public class LineChartData {

    private List<Line> lines = new ArrayList<Line>();
    private Axis axisXBottom;
    private Axis axisYLeft;
    private boolean valueLabelBackgroundEnabled = true;
    private int valueLabelTextSize = 12;

    public LineChartData setLines(List<Line> lines) {
        this.lines = lines == null ? new ArrayList<Line>() : lines;
        return this;
    }

    public List<Line> getLines() {
        return lines;
    }

    public LineChartData setAxisXBottom(Axis axisXBottom) {
        this.axisXBottom = axisXBottom;
        return this;
    }

    public LineChartData setAxisYLeft(Axis axisYLeft) {
        this.axisYLeft = axisYLeft;
        return this;
    }

    public LineChartData setValueLabelBackgroundEnabled(boolean valueLabelBackgroundEnabled) {
        this.valueLabelBackgroundEnabled = valueLabelBackgroundEnabled;
        return this;
    }

    /**
     * In sp.
     */
    public LineChartData setValueLabelTextSize(int valueLabelTextSize) {
        this.valueLabelTextSize = valueLabelTextSize;
        return this;
    }
}
