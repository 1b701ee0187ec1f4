/*
 * Builds a GLSL 3.30 program and draws lines, quads and triangle batches with it. The vertex stage
 * applies the modelView and projection uniforms and computes a signed distance to the clipPlane
 * uniform. The fragment stage discards the negative side, can stipple, and can add fixed lighting.
 * initialize needs a current GL context, and the draw methods assume this program is already in
 * use, since glUniform writes to the bound program. Each draw uploads vertices into a temporary
 * buffer, sets the color and normal uniforms, draws, and deletes the buffer.
 */
package unnamed;

import com.jogamp.opengl.GL3;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.RandomAccess;

/** OpenGL shader program with clipping, lighting and stippled rendering. */
public final class ShaderProgram {

    private final boolean verbose = false;
    /**
     * Zero until initialize links the program; every attribute and uniform lookup uses it.
     */
    public int programId;
    final Camera camera;

    public ShaderProgram(Camera pCamera) {
        this.camera = pCamera;
    }

    public final void initialize(GL3 gl) {
        // screenPositionFlat keeps the provoking vertex's value across the primitive while
        // screenPosition is interpolated, so their distance measures how far along the primitive a
        // fragment lies.
        String vertexShaderSource = """
#version 330 core

uniform mat4 modelViewMatrix;
uniform mat4 projectionMatrix;
uniform vec4 clipPlane;

in vec3 worldPosition;
in vec2 texCoord;

out vec3 fragPosition;
out vec3 screenPosition;
flat out vec3 screenPositionFlat;
out float clipDistance;

void main() {
	vec4 cameraPosition = modelViewMatrix * vec4(worldPosition, 1.0);
	gl_Position = projectionMatrix * cameraPosition;
	fragPosition = cameraPosition.xyz;
	screenPosition = gl_Position.xyz / gl_Position.w;
	screenPositionFlat = gl_Position.xyz / gl_Position.w;
	clipDistance = dot(vec4(worldPosition, 1.0), clipPlane);
}
""".toString();
        // Stippling scales that distance by 1000 and takes it mod 20, writing transparent black
        // where the result is at most 10: 0.025 gives 5, a gap, while 0.015 gives 15, drawn.
        // Lighting uses a light fixed in camera space and the normal uniform untransformed, so the
        // factor stays between 0.8 and 1.0.
        String fragmentShaderSource = """
#version 330 core

uniform vec4 color;
uniform vec3 normal;
uniform bool enableLighting;
uniform bool enableStippling;

in vec3 fragPosition;
in vec3 screenPosition;
flat in vec3 screenPositionFlat;
in float clipDistance;

out vec4 fragColor;

void main() {
	if(clipDistance < 0.0) {
		discard;
	}

	if(enableStippling) {
		if(mod(distance(screenPosition, screenPositionFlat) * 1000, 20) <= 10) {
			fragColor = vec4(0, 0, 0, 0);
			return;
		}
	}

	if(enableLighting) {
		vec3 lightPosition = vec3(-0.5f, -0.8f, -0.3f);
		vec4 lightDiffuse = vec4(0.2f, 0.2f, 0.2f, 1.0f);
		vec4 lightAmbient = vec4(0.8f, 0.8f, 0.8f, 1.0f);

		vec3 lightDir = normalize(lightPosition - fragPosition);
		float diff = max(dot(normalize(normal), lightDir), 0.0);
		vec4 diffuse = diff * lightDiffuse;

	    fragColor = (diffuse + lightAmbient) * color;
	} else {
		fragColor = color;
	}
}
""".toString();
        int vertexShaderId = gl.glCreateShader(GL3.GL_VERTEX_SHADER);
        gl.glShaderSource(vertexShaderId, 1, new String[]{vertexShaderSource}, null);
        gl.glCompileShader(vertexShaderId);
        // Compile and link failures are only printed; initialize continues and programId is still
        // assigned.
        checkShader(gl, vertexShaderId, "VERTEX");
        int fragmentShaderId = gl.glCreateShader(GL3.GL_FRAGMENT_SHADER);
        gl.glShaderSource(fragmentShaderId, 1, new String[]{fragmentShaderSource}, null);
        gl.glCompileShader(fragmentShaderId);
        checkShader(gl, fragmentShaderId, "FRAGMENT");
        programId = gl.glCreateProgram();
        gl.glAttachShader(programId, vertexShaderId);
        gl.glAttachShader(programId, fragmentShaderId);
        gl.glLinkProgram(programId);
        // The info log is read into a fixed 1024-byte buffer, so longer logs are cut off.
        byte[] buffer = new byte[1024];
        int[] status = new int[1];
        gl.glGetProgramiv(programId, GL3.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            gl.glGetProgramInfoLog(programId, buffer.length, null, 0, buffer, 0);
            System.err.println("PROGRAM LINKING ERROR:\n" + new String(buffer));
        }

        // Deleting after linking only flags the shaders; the linked program keeps working.
        gl.glDeleteShader(vertexShaderId);
        gl.glDeleteShader(fragmentShaderId);
    }

    private static void checkShader(GL3 gl, int shaderId, String type) {
        byte[] buf = new byte[1024];
        int[] status = new int[1];
        gl.glGetShaderiv(shaderId, GL3.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            gl.glGetShaderInfoLog(shaderId, buf.length, null, 0, buf, 0);
            System.err.println(type + " SHADER COMPILATION ERROR:\n" + new String(buf));
        }
    }

    public final void setClipPlane(GL3 gl, double dist) {
        // The plane (0, 0, -1, dist) gives clipDistance = dist - z, so fragments with world z
        // above dist are discarded: with dist 10, z 12 yields -2.
        gl.glUniform4f(gl.glGetUniformLocation(programId, "clipPlane"), 0.0F, 0.0F, -1.0F, (float) dist);
    }

    public final void drawLines(GL3 gl, List points, Color color) {
        // The line helpers pass a fixed normal, which matters only when lighting is enabled.
        drawPrimitives(gl, GL3.GL_LINES, points, new Vector3(1.0, 0.0, 0.0), color);
    }

    public final void drawSegment(GL3 gl, Vector3 a, Vector3 b, Color color) {
        drawPrimitives(gl, GL3.GL_LINES, List.of(a, b), new Vector3(1.0, 0.0, 0.0), color);
    }

    public final void drawLineStrip(GL3 gl, List points, Color color) {
        drawPrimitives(gl, GL3.GL_LINE_STRIP, points, new Vector3(1.0, 0.0, 0.0), color);
    }

    public final void drawLineLoop(GL3 gl, List points, Color color) {
        drawPrimitives(gl, GL3.GL_LINE_LOOP, points, new Vector3(1.0, 0.0, 0.0), color);
    }

    public final void drawQuads(GL3 gl, List points, Color color) {
        drawPrimitives(gl, GL3.GL_QUADS, points, new Vector3(0.0, 0.0, 1.0), color);
    }

    public final void drawPrimitives(GL3 gl, int mode, List points, Vector3 normal, Color color) {
        // Lists without RandomAccess are rejected with IllegalStateException rather than iterated.
        if (points instanceof RandomAccess) {
            float[] vertices = new float[points.size() * 3];

            for (int i = 0; i < points.size(); i++) {
                vertices[i * 3] = (float) ((Vector3) points.get(i)).x();
                vertices[i * 3 + 1] = (float) ((Vector3) points.get(i)).y();
                vertices[i * 3 + 2] = (float) ((Vector3) points.get(i)).z();
            }

            int[] vbo = new int[1];
            gl.glGenBuffers(vbo.length, vbo, 0);
            gl.glBindBuffer(GL3.GL_ARRAY_BUFFER, vbo[0]);
            // The byte size is the float count times 4, computed by the shift.
            gl.glBufferData(GL3.GL_ARRAY_BUFFER, ((long) vertices.length << 2), FloatBuffer.wrap(vertices), GL3.GL_STATIC_DRAW);
            int aPosLoc = gl.glGetAttribLocation(programId, "worldPosition");
            // Positions are packed as three floats per vertex, stride 12 bytes, offset zero.
            gl.glVertexAttribPointer(aPosLoc, 3, GL3.GL_FLOAT, false, 3 * Float.BYTES, 0L);
            gl.glEnableVertexAttribArray(aPosLoc);
            // Alpha is read from rgba[3], while the other channels use accessors.
            gl.glUniform4f(gl.glGetUniformLocation(programId, "color"), (float) color.red(), (float) color.green(), (float) color.blue(), (float) color.rgba[3]);
            gl.glUniform3f(gl.glGetUniformLocation(programId, "normal"), (float) normal.x(), (float) normal.y(), (float) normal.z());
            gl.glDrawArrays(mode, 0, points.size());
            gl.glDisableVertexAttribArray(aPosLoc);
            gl.glDeleteBuffers(1, vbo, 0);
        } else {
            throw new IllegalStateException();
        }
    }

    public final void drawBatch(GL3 gl, List batches, List normal, List color) {
        // batches, normal and color are parallel lists; a length mismatch throws
        // IllegalArgumentException.
        if (batches.size() == normal.size() && batches.size() == color.size()) {
            int totalVertices = (int) CollectionUtils.sum(CollectionUtils.map(batches, (batch) -> ((List) batch).size()));
            float[] vertices = new float[totalVertices * 3];
            int idx = 0;

            // All batches go into one buffer back to back, so a single upload serves every draw.
            for (List vertexList : (List<List>) batches) {
                for (int j = 0; j < vertexList.size(); j++) {
                    vertices[idx * 3] = (float) ((Vector3) vertexList.get(j)).x();
                    vertices[idx * 3 + 1] = (float) ((Vector3) vertexList.get(j)).y();
                    vertices[idx * 3 + 2] = (float) ((Vector3) vertexList.get(j)).z();
                    ++idx;
                }
            }

            int[] vbo = new int[1];
            gl.glGenBuffers(vbo.length, vbo, 0);
            gl.glBindBuffer(GL3.GL_ARRAY_BUFFER, vbo[0]);
            gl.glBufferData(GL3.GL_ARRAY_BUFFER, ((long) vertices.length << 2), FloatBuffer.wrap(vertices), GL3.GL_STATIC_DRAW);
            int aPosLoc = gl.glGetAttribLocation(programId, "worldPosition");
            gl.glVertexAttribPointer(aPosLoc, 3, GL3.GL_FLOAT, false, 3 * Float.BYTES, 0L);
            gl.glEnableVertexAttribArray(aPosLoc);
            int vOffset = 0;

            // Each batch draws as triangles from its running offset with its own color and normal:
            // batch sizes 3 and 6 draw vertices 0-2, then 3-8.
            for (int i = 0; i < batches.size(); i++) {
                List vertexList = (List) batches.get(i);
                Color currentColor = (Color) color.get(i);
                Vector3 currentNormal = (Vector3) normal.get(i);
                gl.glUniform4f(gl.glGetUniformLocation(programId, "color"), (float) currentColor.red(), (float) currentColor.green(), (float) currentColor.blue(), (float) currentColor.rgba[3]);
                gl.glUniform3f(gl.glGetUniformLocation(programId, "normal"), (float) currentNormal.x(), (float) currentNormal.y(), (float) currentNormal.z());
                gl.glDrawArrays(GL3.GL_TRIANGLES, vOffset, vertexList.size());
                vOffset += vertexList.size();
            }

            gl.glDisableVertexAttribArray(aPosLoc);
            gl.glBindBuffer(GL3.GL_ARRAY_BUFFER, 0);
            gl.glDeleteBuffers(1, vbo, 0);
        } else {
            throw new IllegalArgumentException("Mismatched batch, normal, or color lists");
        }
    }

    public final float[] buildProjection(double width, double height) {
        if (camera.orthographic) {
            // Orthographic half-extents are width and height times zoom / 5000: width 1000 and
            // zoom 200 give scale 0.04 and x from -40 to 40, with depth from -1000 to 1000.
            float scale = (float) camera.zoom / 5000.0F;
            float left = (float) (-width) * scale;
            float right = (float) width * scale;
            float bottom = (float) (-height) * scale;
            float top = (float) height * scale;
            float near = (float) (-1000.0);
            float far = (float) 1000.0;
            // Translation terms sit at indices 12 to 14, which is column-major layout.
            return new float[]{(float) 2.0 / (right - left), 0.0F, 0.0F, (float) 0.0, 0.0F, (float) 2.0 / (top - bottom), 0.0F, (float) 0.0, 0.0F, 0.0F, (float) (-2.0) / (far - near), (float) 0.0, -(right + left) / (right - left), -(top + bottom) / (top - bottom), -(far + near) / (far - near), (float) 1.0};
        } else {
            float aspectRatio = (float) width / (float) height;
            double fovY = Math.toRadians(45.0);
            float tanHalfFov = (float) Math.tan(fovY / 2.0);
            // Perspective uses a 45-degree vertical field of view divided by the aspect ratio
            // horizontally, with fixed depth terms.
            return new float[]{1.0F / (aspectRatio * tanHalfFov), 0.0F, 0.0F, 0.0F, 0.0F, 1.0F / tanHalfFov, 0.0F, 0.0F, 0.0F, 0.0F, -1.00004F, -1.0F, 0.0F, 0.0F, -0.40000802F, 0.0F};
        }
    }

    public static float[] toMatrixArray(Camera camera) {
        float[] matrixArray = new float[16];

        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                // Element (row, col) lands at index row * 4 + col, and the view matrix is rebuilt
                // for each of the 16 reads.
                matrixArray[(row << 2) + col] = (float) camera.getViewMatrix().get(row, col);
            }
        }

        return matrixArray;
    }
}
