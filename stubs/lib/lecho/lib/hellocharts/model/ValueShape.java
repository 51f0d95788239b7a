// Stand-in for the unserved hellocharts library (a modified fork), written from the app's calls
// only: it holds what the app sets and gives back what the app and the two chart views read.
package lecho.lib.hellocharts.model;

/**
 * The shape of a line's points.
 */
public enum ValueShape {
    CIRCLE
}
