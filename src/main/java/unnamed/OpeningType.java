/*
 * DOOR makes Opening measure its sill and top from zero.
 */
package unnamed;

public enum OpeningType {
    WINDOW,
    DOOR,
}
