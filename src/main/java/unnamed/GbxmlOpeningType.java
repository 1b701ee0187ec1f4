/*
 * The seven opening kinds: windows, skylights, doors and an air opening.
 */
package unnamed;

public enum GbxmlOpeningType {
    FixedWindow,
    OperableWindow,
    FixedSkylight,
    OperableSkylight,
    SlidingDoor,
    NonSlidingDoor,
    Air
}
