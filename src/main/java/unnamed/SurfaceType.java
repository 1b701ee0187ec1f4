/*
 * Fifteen surface kinds; valueOf and name() convert between the constants and their exact,
 * case-sensitive spellings.
 */
package unnamed;

public enum SurfaceType {
    Air,
    Ceiling,
    EmbeddedColumn,
    ExteriorWall,
    ExposedFloor,
    FreestandingColumn,
    InteriorFloor,
    InteriorWall,
    RaisedFloor,
    Roof,
    Shade,
    SlabOnGrade,
    UndergroundCeiling,
    UndergroundSlab,
    UndergroundWall;
}
