package unnamed;

// Measure Line: drawn as WallTool draws a wall, kept as a measure line of the selected block
public final class MeasureLineTool extends WallTool {
    public MeasureLineTool(ModelCanvas editor) {
        super(editor);
    }

    @Override
    void add(Point2 from, Point2 to) {
        // The segment becomes a measure line of the selected block, not a wall.
        editor.selected.measureLines.add(new MeasureLine(from, to));
    }
}
