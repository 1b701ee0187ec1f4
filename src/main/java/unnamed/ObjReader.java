/*
 * Parses the stream line by line, keeping a running vertex list and the mesh that faces currently
 * go to. A v line adds a vertex, an o or g line opens a new mesh named by the rest of the line,
 * and an f line appends a face built from shared vertex objects. Meshes reach the model only after
 * the whole stream has been read, and only if they have faces.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Reads a Wavefront OBJ file into the model: one Mesh per o/g group.
public final class ObjReader {
    private final BuildingModel model;

    public ObjReader(BuildingModel model) {
        this.model = model;
    }

    public final void read(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        List<Vector3> vertices = new ArrayList<>();
        List<Mesh> meshes = new ArrayList<>();
        Mesh mesh = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // Blank lines and other keywords such as vn or usemtl match no branch and are skipped.
            String[] tokens = line.trim().split("\\s+");
            if (tokens[0].equals("v")) {
                vertices.add(new Vector3(Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2]), Double.parseDouble(tokens[3])));
            } else if (tokens[0].equals("o") || tokens[0].equals("g")) {
                mesh = new Mesh();
                if (tokens.length > 1) {
                    mesh.name = line.trim().substring(1).trim();
                }
                meshes.add(mesh);
            } else if (tokens[0].equals("f") && tokens.length > 3) {
                if (mesh == null) {
                    // Faces that come before any o or g line go to an unnamed mesh.
                    meshes.add(mesh = new Mesh());
                }
                List<Vector3> face = new ArrayList<>();
                for (int i = 1; i < tokens.length; i++) {
                    int index = Integer.parseInt(tokens[i].split("/")[0]);
                    // Only the vertex index before any slash is used; it is 1-based, or counted
                    // back from the end when negative, so with 10 vertices an index of -1 picks
                    // the last one.
                    face.add(vertices.get(index < 0 ? vertices.size() + index : index - 1));
                }
                mesh.faces.add(face);
            }
        }
        for (Mesh m : meshes) {
            if (!m.faces.isEmpty()) {
                model.add(m);
            }
        }
    }
}
