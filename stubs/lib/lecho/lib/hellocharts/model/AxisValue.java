// Stand-in for the unserved hellocharts library (a modified fork), written from the app's calls
// only: it holds what the app sets and gives back what the app and the two chart views read.
package lecho.lib.hellocharts.model;

/**
 * One tick of an axis: where it stands on the axis and the text shown there.
 */
public class AxisValue {

    private float value;
    private String label = "";

    public AxisValue(float value) {
        this.value = value;
    }

    public AxisValue setValue(float value) {
        this.value = value;
        return this;
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
