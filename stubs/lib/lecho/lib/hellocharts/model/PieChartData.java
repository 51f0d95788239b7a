// Stand-in for the unserved hellocharts library (a modified fork), written from the app's calls
// only: it holds what the app sets and gives back what the app and the two chart views read.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The slices of a pie chart and how they are shown.
 */
public class PieChartData {

    private List<SliceValue> values = new ArrayList<SliceValue>();
    private boolean hasLabels = false;
    private boolean hasLabelsOnlyForSelected = false;
    private boolean hasLabelsOutside = false;
    private boolean hasCenterCircle = false;
    private boolean valueLabelBackgroundEnabled = true;
    /**
     * In dp.
     */
    private int slicesSpacing = 2;

    public PieChartData(List<SliceValue> values) {
        if (values != null) {
            this.values = values;
        }
    }

    public List<SliceValue> getValues() {
        return values;
    }

    public PieChartData setHasLabels(boolean hasLabels) {
        this.hasLabels = hasLabels;
        return this;
    }

    public boolean hasLabels() {
        return hasLabels;
    }

    /**
     * Labels only on a selected slice; this chart has no selection, so then none are shown.
     */
    public PieChartData setHasLabelsOnlyForSelected(boolean hasLabelsOnlyForSelected) {
        this.hasLabelsOnlyForSelected = hasLabelsOnlyForSelected;
        return this;
    }

    public boolean hasLabelsOnlyForSelected() {
        return hasLabelsOnlyForSelected;
    }

    public PieChartData setHasLabelsOutside(boolean hasLabelsOutside) {
        this.hasLabelsOutside = hasLabelsOutside;
        return this;
    }

    public PieChartData setHasCenterCircle(boolean hasCenterCircle) {
        this.hasCenterCircle = hasCenterCircle;
        return this;
    }

    public boolean hasCenterCircle() {
        return hasCenterCircle;
    }

    public PieChartData setValueLabelBackgroundEnabled(boolean valueLabelBackgroundEnabled) {
        this.valueLabelBackgroundEnabled = valueLabelBackgroundEnabled;
        return this;
    }

    public PieChartData setSlicesSpacing(int slicesSpacing) {
        this.slicesSpacing = slicesSpacing;
        return this;
    }

    public int getSlicesSpacing() {
        return slicesSpacing;
    }
}
