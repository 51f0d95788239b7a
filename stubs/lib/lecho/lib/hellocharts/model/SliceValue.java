// Stand-in for the unserved hellocharts library (a modified fork), written from the app's calls
// only: it holds what the app sets and gives back what the app and the two chart views read.
package lecho.lib.hellocharts.model;

/**
 * One slice of a pie. Added in this fork: an id the caller chooses, so a slice can be found again
 * whatever its place in the list.
 */
public class SliceValue {

    private int id;
    private float value;
    private int color;
    private String label = "";

    public SliceValue(int id, float value, int color) {
        this.id = id;
        this.value = value;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public float getValue() {
        return value;
    }

    public SliceValue setValue(float value) {
        this.value = value;
        return this;
    }

    public int getColor() {
        return color;
    }

    public SliceValue setLabel(String label) {
        this.label = label == null ? "" : label;
        return this;
    }

    public char[] getLabelAsChars() {
        return label.toCharArray();
    }
}
