/*
 * Writes an o line with each top-level element's name, then, for each of its shapes with at least
 * three points, fresh v lines and one f line over them.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

// Writes every element's faces in world coordinates as a Wavefront OBJ file, one group per element.
public final class ObjWriter {
    private final BuildingModel model;

    public ObjWriter(BuildingModel model) {
        this.model = model;
    }

    public final void write(OutputStream outputStream) throws IOException {
        Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        // OBJ indices are 1-based and count across the whole file: a first triangle writes f 1 2 3
        // and a following quad writes f 4 5 6 7.
        int index = 1;
        for (Component element : (List<Component>) model.elements) {
            writer.write("o " + element.getName() + "\n");
            for (Shape shape : element.getShapes()) {
                List<Vector3> points = shape.getPoints();
                if (points.size() < 3) {
                    continue;
                }
                StringBuilder face = new StringBuilder("f");
                for (Vector3 point : points) {
                    writer.write("v " + point.x() + " " + point.y() + " " + point.z() + "\n");
                    face.append(' ').append(index++);
                }
                writer.write(face + "\n");
            }
        }
        // Flushes but does not close, leaving the stream to the caller.
        writer.flush();
    }
}
