/*
 * Renders a shape model with OpenGL inside an SWT canvas, hosts a list of overlay tools, and
 * converts between screen pixels and world points. The constructor creates a GL context, and the
 * resize and paint listeners make the canvas current around each use of it. Each paint draws the
 * grid, axes, faces, outlines, vertex markers, tool drawings and section lines in 3D, then 2D tool
 * overlays. It ends by caching the matrices that toScreen, toWorld and every picking method read.
 * Picking casts the cursor ray against shapes and reference planes and ranks the hits by their
 * distance from the camera.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.fixedfunc.GLLightingFunc;
import com.jogamp.opengl.glu.GLU;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.opengl.GLCanvas;
import org.eclipse.swt.opengl.GLData;
import org.eclipse.swt.widgets.Composite;

public final class SceneCanvas extends GLCanvas implements Scene {
  private GLU glu;
  public final Camera camera;
  /**
   * Viewport and the two matrices cached by updateMatrices for gluProject and gluUnProject. Until
   * the first resize or paint they hold zeros.
   */
  private int[] viewport;
  private double[] projection;
  private double[] modelView;
  public final ShapeModel selection;
  /**
   * Holds SceneTool instances. It is package-visible so the key and mouse bridges can iterate it,
   * and setOverlays replaces it.
   */
  List overlays;
  private final boolean pickEnabled;
  private final boolean lightingEnabled;
  private ShaderProgram renderer;
  private final FrameRate frameStats;

  public SceneCanvas(Composite parent) {
    super(parent, SWT.NO_BACKGROUND, createData());
    this.glu = new GLU();
    this.camera = new Camera();
    this.viewport = new int[4];
    this.projection = new double[16];
    this.modelView = new double[16];
    this.selection = new ShapeModel();
    this.overlays = new ArrayList();
    this.pickEnabled = false;
    this.lightingEnabled = true;
    this.renderer = new ShaderProgram(this.camera);
    this.frameStats = new FrameRate();

    this.addKeyListener(new KeyBridge(this));
    MouseBridge mouseBridge = new MouseBridge(this);
    this.addMouseListener(mouseBridge);
    this.addMouseMoveListener(mouseBridge);
    this.addMouseWheelListener(mouseBridge);
    // The canvas context must be current here, because createExternalGLContext wraps whatever
    // context is current on the thread.
    this.setCurrent();
    GLContext context = GLDrawableFactory.getFactory(GLProfile.getDefault()).createExternalGLContext();
    GL3 gl = context.getGL().getGL3();
    this.renderer.initialize(gl);
    gl.glClearColor(0.98F, 0.98F, 0.98F, 0.0F);
    gl.glClearDepth(1.0D);
    gl.glEnable(GL3.GL_POLYGON_OFFSET_FILL);
    gl.glFrontFace(GL3.GL_CW);
    gl.glEnable(GLLightingFunc.GL_NORMALIZE);
    // Every GL use must make both the canvas and the wrapped context current, and then release the
    // context.
    this.addListener(SWT.Resize, (event) -> {
      this.setCurrent();
      context.makeCurrent();
      this.resize(context.getGL().getGL3(), this.getClientArea().width, this.getClientArea().height);
      context.release();
    });
    this.addPaintListener((event) -> {
      this.setCurrent();
      context.makeCurrent();
      GL3 paintGl = context.getGL().getGL3();

      // frame rate, recomputed about once per second
      FrameRate stats = this.frameStats;
      long now = System.nanoTime();
      // On the first paint the period starts now, so elapsed is zero and no rate is computed.
      if (stats.periodStart == 0L) {
        stats.periodStart = now;
      }
      long elapsed = now - stats.periodStart;
      if (elapsed > 1000000000L) {
        // For example, 61 frames over 1.02 s gives about 59.8 fps. The count resets before this
        // frame is added, so this frame counts toward the next period.
        stats.framesPerSecond = stats.count / (elapsed / 1.0E9F);
        stats.periodStart = now;
        stats.count = 0;
      }
      ++stats.count;

      // Runs on every paint, so the viewport and cached matrices follow the current size and
      // camera even without a resize event.
      this.resize(paintGl, this.getClientArea().width, this.getClientArea().height);
      paintGl.glClear(GL3.GL_COLOR_BUFFER_BIT | GL3.GL_DEPTH_BUFFER_BIT);

      // 3D pass
      ShaderProgram program = this.renderer;
      double viewWidth = this.getClientArea().width;
      double viewHeight = this.getClientArea().height;
      paintGl.glUseProgram(program.programId);
      paintGl.glUniformMatrix4fv(paintGl.glGetUniformLocation(program.programId, "projectionMatrix"), 1, false, program.buildProjection(viewWidth, viewHeight), 0);
      paintGl.glUniformMatrix4fv(paintGl.glGetUniformLocation(program.programId, "modelViewMatrix"), 1, false, ShaderProgram.toMatrixArray(program.camera), 0);
      paintGl.glUniform1i(paintGl.glGetUniformLocation(program.programId, "enableLighting"), 1);
      // The value 10000 is passed as the default clip level. It is swapped for cutHeight while
      // shapes are drawn and restored before the tools draw.
      program.setClipPlane(paintGl, 10000.0D);
      paintGl.glEnable(GL3.GL_DEPTH_TEST);

      // ground grid
      paintGl.glLineWidth(1.0F);
      // Offsets step by 5 from -500 to 500, which gives 201 values. Zero is skipped because the
      // axes are drawn there, which leaves 400 grid segments.
      for (double offset = -500.0D; offset <= 500.0D; offset += 5.0D) {
        if (offset != 0.0D) {
          this.renderer.drawSegment(paintGl, new Vector3(offset, -500.0D, 0.0D), new Vector3(offset, 500.0D, 0.0D), new Color(0.9F, 0.9F, 0.9F));
          this.renderer.drawSegment(paintGl, new Vector3(-500.0D, offset, 0.0D), new Vector3(500.0D, offset, 0.0D), new Color(0.9F, 0.9F, 0.9F));
        }
      }

      // axes, positive half thicker
      paintGl.glLineWidth(2.0F);
      this.renderer.drawSegment(paintGl, new Vector3(0.0D, 0.0D, 0.0D), new Vector3(500.0D, 0.0D, 0.0D), new Color(0.9F, 0.5F, 0.5F));
      this.renderer.drawSegment(paintGl, new Vector3(0.0D, 0.0D, 0.0D), new Vector3(0.0D, 500.0D, 0.0D), new Color(0.5F, 0.9F, 0.5F));
      this.renderer.drawSegment(paintGl, new Vector3(0.0D, 0.0D, 0.0D), new Vector3(0.0D, 0.0D, 500.0D), new Color(0.5F, 0.5F, 0.9F));
      paintGl.glLineWidth(1.0F);
      this.renderer.drawSegment(paintGl, new Vector3(0.0D, 0.0D, 0.0D), new Vector3(-500.0D, 0.0D, 0.0D), new Color(0.9F, 0.5F, 0.5F));
      this.renderer.drawSegment(paintGl, new Vector3(0.0D, 0.0D, 0.0D), new Vector3(0.0D, -500.0D, 0.0D), new Color(0.5F, 0.9F, 0.5F));
      this.renderer.drawSegment(paintGl, new Vector3(0.0D, 0.0D, 0.0D), new Vector3(0.0D, 0.0D, -500.0D), new Color(0.5F, 0.5F, 0.9F));
      if (this.selection.cutEnabled) {
        this.renderer.setClipPlane(paintGl, this.selection.cutHeight);
      }

      // faces: opaque first, then transparent ones sorted back to front
      List transparentShapes = CollectionUtils.filter((Iterable) this.selection.enabledShapes(), (shape) -> {
        return ((Shape) shape).isSelected() || ((Shape) shape).color.w < 1.0F;
      });
      List opaqueShapes = CollectionUtils.filter((Iterable) this.selection.enabledShapes(), (shape) -> {
        return ((Shape) shape).isSelected() || ((Shape) shape).color.w == 1.0F;
      });
      // A positive fill offset pushes opaque faces slightly back in depth, so outlines drawn later
      // at the same depth stay visible.
      paintGl.glPolygonOffset(0.4F, 0.4F);
      this.drawFaces(paintGl, opaqueShapes);
      paintGl.glEnable(GL3.GL_BLEND);
      paintGl.glBlendFunc(GL3.GL_SRC_ALPHA, GL3.GL_ONE_MINUS_SRC_ALPHA);
      // The keys are negative squared distances from each centroid to the camera. A face 10 units
      // away gets -100 and one 5 away gets -25, which puts the farther face first.
      List sortedShapes = CollectionUtils.sortBy(transparentShapes, (Mapper) (shape) -> {
        return -PolygonUtils.computeCentroid(((Shape) shape).getPoints()).subtract(this.camera.getPosition()).lengthSquared();
      });
      paintGl.glPolygonOffset(0.0F, 0.0F);
      this.drawFaces(paintGl, sortedShapes);
      paintGl.glDisable(GL3.GL_BLEND);

      // outlines
      paintGl.glLineWidth(2.0F);
      for (Shape shape : (Set<Shape>) this.selection.enabledShapes()) {
        List points = shape.getPoints();
        Color outlineColor;
        // Selected shapes with fewer than three points get a translucent orange outline; all
        // others get a dark one.
        if (shape.isSelected() && shape.getPoints().size() < 3) {
          outlineColor = new Color(1.0F, 0.6F, 0.4F, 0.2F);
        } else {
          outlineColor = new Color(0.2F, 0.2F, 0.0F);
        }
        this.renderer.drawLineLoop(paintGl, points, outlineColor);
      }

      // camera-facing vertex markers, sized by distance to the camera
      paintGl.glLineWidth(2.0F);
      Matrix4 viewMatrix = this.camera.getViewMatrix();
      // The first two columns of the view matrix serve as the marker square's axes, so every
      // square faces the camera.
      Vector3 right = new Vector3(viewMatrix.get(0, 0), viewMatrix.get(1, 0), viewMatrix.get(2, 0));
      Vector3 up = new Vector3(viewMatrix.get(0, 1), viewMatrix.get(1, 1), viewMatrix.get(2, 1));
      List markerCorners = new ArrayList();
      for (Shape shape : (Set<Shape>) this.selection.enabledShapes()) {
        List points = shape.getPoints();
        for (int i = 0; i < points.size(); i++) {
          Vector3 point = (Vector3) points.get(i);
          // The half-size grows with distance, so markers keep a similar size on screen. At 35
          // units the half-size is 0.1. An orthographic camera uses a fixed 0.1.
          double size = Math.sqrt(this.camera.getPosition().subtract(point).lengthSquared()) / 350.0D;
          if (this.camera.orthographic) {
            size = 0.1D;
          }
          Vector3 horizontal = right.scale(size);
          Vector3 vertical = up.scale(size);
          // The four corners go around the square in order, as one GL_QUADS quad needs.
          markerCorners.add(point.subtract(horizontal).subtract(vertical));
          markerCorners.add(point.subtract(horizontal).add(vertical));
          markerCorners.add(point.add(horizontal).add(vertical));
          markerCorners.add(point.add(horizontal).subtract(vertical));
        }
      }
      this.renderer.drawPrimitives(paintGl, GL3.GL_QUADS, markerCorners, new Vector3(1.0D, 0.0D, 0.0D, 0.0D), new Color(0.0F, 0.0F, 0.0F, 1.0F));
      // Restores the default clip value, so tool drawings are not cut at the section height.
      this.renderer.setClipPlane(paintGl, 10000.0D);
      this.overlays.forEach((Consumer<SceneTool>) (tool) -> {
        tool.draw(paintGl, this.renderer);
      });

      // lines where the shapes cross the section height
      if (this.selection.cutEnabled) {
        List sectionLines = new ArrayList();
        for (Shape shape : (Set<Shape>) this.selection.enabledShapes()) {
          paintGl.glLineWidth(2.0F);
          for (List loop : (List<List>) shape.loops) {
            double level = this.selection.cutHeight;
            List crossings = new ArrayList();
            // Each edge from point i to the next, wrapping to the first, adds a crossing when
            // exactly one end lies above the level. A point exactly at the level counts as below.
            for (int i = 0; i < loop.size(); i++) {
              Vector3 from = (Vector3) loop.get(i % loop.size());
              Vector3 to = (Vector3) loop.get((i + 1) % loop.size());
              if ((from.z() > level) != (to.z() > level)) {
                // The two z values differ whenever this runs, so the division is never by zero. An
                // edge from z=0 to z=4 cut at level 1 gives t=0.25.
                double t = (level - from.z()) / (to.z() - from.z());
                crossings.add(new Vector3(from.x() + t * (to.x() - from.x()), from.y() + t * (to.y() - from.y()), level));
              }
            }
            // A loop with fewer than two crossings contributes nothing.
            sectionLines.addAll(crossings.size() < 2 ? new ArrayList() : crossings);
          }
        }
        this.renderer.drawLines(paintGl, sectionLines, new Color(0.2F, 0.2F, 0.2F, 1.0F));
      }

      // 2D overlay pass in screen coordinates
      ShaderProgram overlayProgram = this.renderer;
      double overlayWidth = this.getClientArea().width;
      double overlayHeight = this.getClientArea().height;
      paintGl.glUseProgram(overlayProgram.programId);
      // Column-major pixel projection: x maps to 2x/w-1 and y maps to 1-2y/h, so (0,0) is the
      // top-left corner. With w=800, x=400 lands at the center.
      paintGl.glUniformMatrix4fv(paintGl.glGetUniformLocation(overlayProgram.programId, "projectionMatrix"), 1, false,
          new float[]{2.0F / (float) overlayWidth, 0.0F, 0.0F, 0.0F, 0.0F, -2.0F / (float) overlayHeight, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 1.0F}, 0);
      paintGl.glUniformMatrix4fv(paintGl.glGetUniformLocation(overlayProgram.programId, "modelViewMatrix"), 1, false,
          new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F}, 0);
      paintGl.glUniform1i(paintGl.glGetUniformLocation(overlayProgram.programId, "enableLighting"), 0);
      overlayProgram.setClipPlane(paintGl, 10000.0D);
      // Depth testing is off, so tool overlays always draw on top of the scene.
      paintGl.glDisable(GL3.GL_DEPTH_TEST);
      this.overlays.forEach((Consumer<SceneTool>) (tool) -> {
        tool.drawOverlay(paintGl, this.renderer);
      });
      // Refreshed after drawing, so later toScreen and toWorld calls in event handlers use the
      // camera of this frame.
      this.updateMatrices();
      this.swapBuffers();
      context.release();
      GC gc = event.gc;
      // The SWT GC drawing runs after the GL context is released and the buffers are swapped.
      this.overlays.forEach((Consumer<SceneTool>) (tool) -> {
        tool.paint(event.gc);
      });
    });
  }

  /**
   * Requests a double-buffered surface with a 16-bit depth buffer, which the depth test in paint
   * relies on.
   */
  private static GLData createData() {
    GLData data = new GLData();
    data.doubleBuffer = true;
    data.depthSize = 16;
    return data;
  }

  public final void onMenuDetect(Runnable action) {
    this.addMenuDetectListener((event) -> {
      action.run();
    });
  }

  /**
   * Outgoing tools are reset before they are dropped. The list is copied, so later changes to the
   * caller's list do not affect the canvas.
   */
  public final void setOverlays(List tools) {
    this.overlays.forEach((Consumer<SceneTool>) SceneTool::reset);
    this.overlays = new ArrayList(tools);
  }

  /**
   * Rounds each coordinate to two decimals, for example 1.2371 becomes 1.24.
   */
  public static Vector3 roundPoint(Vector3 point) {
    double x = (double) Math.round(point.x() * 100.0D) / 100.0D;
    double y = (double) Math.round(point.y() * 100.0D) / 100.0D;
    double z = (double) Math.round(point.z() * 100.0D) / 100.0D;
    return new Vector3(x, y, z);
  }

  /**
   * Shape hits come first in pickAll, sorted by distance. So this returns the nearest shape point,
   * or otherwise the first plane hit, or null.
   */
  public final Vector3 pickPoint(double x, double y) {
    return (Vector3) ((List<SceneHit>) this.pickAll(x, y, new Vector3(0.0D, 0.0D, 0.0D))).stream().map(SceneHit::point).findFirst().orElse(null);
  }

  public final List<SceneHit> pickAll(double x, double y, Vector3 origin) {
    // This runs at most once; it replaces a null origin with the world origin.
    while (origin == null) {
      origin = new Vector3(0.0D, 0.0D, 0.0D);
    }

    List hits = new ArrayList();
    hits.addAll(this.pickCandidates(x, y));
    // The three planes pass through the origin and are perpendicular to the Z, Y and X axes. Their
    // hits follow the shape hits in this fixed order, not by distance, and carry no entry.
    Vector3 onXyPlane = this.intersectRay(origin, new Vector3(0.0D, 0.0D, 1.0D), x, y);
    Vector3 onXzPlane = this.intersectRay(origin, new Vector3(0.0D, 1.0D, 0.0D), x, y);
    Vector3 onYzPlane = this.intersectRay(origin, new Vector3(1.0D, 0.0D, 0.0D), x, y);
    if (onXyPlane != null) {
      hits.add(new SceneHit((SelectableEntry) null, onXyPlane, this.camera.getPosition().subtract(onXyPlane).length()));
    }

    if (onXzPlane != null) {
      hits.add(new SceneHit((SelectableEntry) null, onXzPlane, this.camera.getPosition().subtract(onXzPlane).length()));
    }

    if (onYzPlane != null) {
      hits.add(new SceneHit((SelectableEntry) null, onYzPlane, this.camera.getPosition().subtract(onYzPlane).length()));
    }

    // The ground plane z=0 through the world origin; when origin is the world origin, this repeats
    // the first plane's hit.
    Vector3 onGround = this.intersectRay(new Vector3(0.0D, 0.0D, 0.0D), new Vector3(0.0D, 0.0D, 1.0D), x, y);
    if (onGround != null) {
      hits.add(new SceneHit((SelectableEntry) null, onGround, this.camera.getPosition().subtract(onGround).length()));
    }

    return hits;
  }

  /**
   * Only shape hits count here, so this returns the nearest one, or null when the cursor is over
   * no shape.
   */
  public final SceneHit pickFirst(double x, double y) {
    return (SceneHit) this.pickCandidates(x, y).stream().findFirst().orElse(null);
  }

  private List pickCandidates(double x, double y) {
    return this.collectHits(this.selection.enabledShapes(), (Function<Shape, Vector3>) (shape) -> {
      // A two-point shape is tested as a segment in screen pixels. The cursor must lie within 10
      // pixels of the segment's line and ahead of its start.
      if (shape.getPoints().size() == 2) {
        Vector3 start = (Vector3) shape.getPoints().get(0);
        Vector3 end = (Vector3) shape.getPoints().get(1);
        Vector3 screenStart = this.toScreen(start);
        Vector3 screenEnd = this.toScreen(end);
        Vector3 flatStart = new Vector3(screenStart.x(), screenStart.y(), 0.0D);
        Vector3 flatEnd = new Vector3(screenEnd.x(), screenEnd.y(), 0.0D);
        Vector3 cursor = new Vector3(x, y, 0.0D);
        Vector3 direction = flatEnd.subtract(flatStart).normalize();
        Vector3 hit = null;
        // cursor within 10 pixels of the segment on screen
        if (Math.sqrt(cursor.subtract(flatStart).cross(direction).lengthSquared()) < 10.0D && cursor.subtract(flatStart).dot(flatEnd.subtract(flatStart)) > 0.5D) {
          // t is the cursor's projected length along the segment divided by the segment's length.
          // For a segment from (0,0) to (100,0) and a cursor at (30,4), the distance is 4 and t is
          // 0.3. The screen point at t, including its interpolated depth, is unprojected to world
          // space.
          double t = Math.sqrt(cursor.subtract(flatStart).projectOnto(flatEnd.subtract(flatStart)).lengthSquared()) / Math.sqrt(flatEnd.subtract(flatStart).lengthSquared());
          if (t >= 0.0D && t <= 1.0D) {
            hit = this.toWorld(screenEnd.subtract(screenStart).scale(t).add(screenStart));
          }
        }

        // When the section cut is enabled, hits at or above cutHeight are ignored.
        if (hit != null && (!this.selection.cutEnabled || hit.z() < this.selection.cutHeight)) {
          return hit;
        }
      } else {
        for (List loop : (List<List>) shape.loops) {
          // Guava's transform returns lazy views, so screen positions are computed on each access.
          List screenLoop = Lists.transform(Lists.transform(loop, (point) -> {
            return this.toScreen((Vector3) point);
          }), (point) -> {
            return new Vector3(((Vector3) point).x(), ((Vector3) point).y(), 0.0D);
          });
          // The ray meets the shape's plane through its first point. A hit counts only if it lies
          // inside the loop in world space and the cursor lies inside the projected loop on
          // screen. The first loop that passes wins.
          Vector3 hit = this.intersectRay((Vector3) shape.getPoints().get(0), PolygonUtils.computeNormal(shape.getPoints()), x, y);
          if (hit != null && PolygonUtils.containsPoint(loop, hit) && (!this.selection.cutEnabled || hit.z() < this.selection.cutHeight) && PolygonUtils.containsPoint(screenLoop, new Vector3(x, y, 0.0D))) {
            return hit;
          }
        }
      }

      return null;
    });
  }

  /**
   * Applies the picker to each entry and keeps the non-null points with their distance from the
   * camera. Ties are broken by the small bias below, and the hits are returned nearest first.
   */
  private List collectHits(Collection entries, Function picker) {
    List hits = new ArrayList();
    for (SelectableEntry entry : (Collection<SelectableEntry>) entries) {
      Vector3 point = (Vector3) picker.apply(entry);
      if (point != null) {
        double distance = Math.sqrt(this.camera.getPosition().subtract(point).lengthSquared());
        // slight preference for highlighted and horizontal shapes
        if (entry instanceof Shape) {
          Shape shape = (Shape) entry;
          if (shape.highlighted) {
            // The bias of 0.001 lets a highlighted shape at 10.0005 rank ahead of a plain one at
            // 10.0. The bias applies once, even if the shape is also horizontal.
            distance -= 0.001D;
          } else if (PolygonUtils.computeNormal(shape.getPoints()).isCloseTo(new Vector3(0.0D, 0.0D, 1.0D))) {
            distance -= 0.001D;
          }
        }

        hits.add(new SceneHit(entry, point, distance));
      }
    }

    return CollectionUtils.sortBy(hits, (Mapper) (hit) -> {
      return ((SceneHit) hit).distance();
    });
  }

  /**
   * Returns the camera distance of the nearest shape hit, not a depth-buffer value, or null when
   * no shape is under the cursor.
   */
  public final Double depthAt(int x, int y) {
    SceneHit hit = this.pickFirst(x, y);
    if (hit == null) {
      return null;
    }
    return hit.distance();
  }

  /**
   * Unprojecting the cursor at window depths 0 and 1 gives near and far points on the view ray.
   * The plane hit is kept only if it does not lie behind the near point.
   */
  public final Vector3 intersectRay(Vector3 planePoint, Vector3 planeNormal, double x, double y) {
    Vector3 near = this.toWorld(new Vector3(x, y, 0.0D));
    Vector3 far = this.toWorld(new Vector3(x, y, 1.0D));
    Vector3 hit = new Segment(near, far).intersect(new Plane(planePoint, planeNormal));
    if (hit != null && !(far.subtract(near).dot(hit.subtract(near)) < 0.0D)) {
      return hit;
    }
    return null;
  }

  @Override
  public final Vector3 toScreen(Vector3 point) {
    double[] window = new double[3];
    this.glu.gluProject(point.x(), point.y(), point.z(), this.modelView, 0, this.projection, 0, this.viewport, 0, window, 0);
    // GL window y grows upward and SWT y grows downward. With a height of 600, a GL y of 100
    // becomes 500.
    return new Vector3(window[0], (double) this.getClientArea().height - window[1], window[2]);
  }

  @Override
  public final Vector3 toWorld(Vector3 point) {
    double[] world = new double[3];
    // Flips y back before unprojecting, the reverse of toScreen.
    this.glu.gluUnProject(point.x(), (double) this.getClientArea().height - point.y(), point.z(), this.modelView, 0, this.projection, 0, this.viewport, 0, world, 0);
    return new Vector3(world[0], world[1], world[2]);
  }

  private void resize(GL3 gl, int width, int height) {
    // The clamp only affects glViewport, because updateMatrices reads the client area itself.
    if (height == 0) {
      height = 1;
    }

    gl.glViewport(0, 0, width, height);
    this.updateMatrices();
  }

  /**
   * Copies the float matrices into the double arrays that GLU takes, and rebuilds the viewport
   * from the client size.
   */
  private void updateMatrices() {
    float[] modelViewValues = ShaderProgram.toMatrixArray(this.camera);
    float[] projectionValues = this.renderer.buildProjection(this.getClientArea().width, this.getClientArea().height);

    for (int i = 0; i < 16; ++i) {
      this.modelView[i] = modelViewValues[i];
      this.projection[i] = projectionValues[i];
    }

    this.viewport = new int[]{0, 0, this.getClientArea().width, this.getClientArea().height};
  }

  private void drawFaces(GL3 gl, List shapes) {
    List loops = new ArrayList();
    List normals = new ArrayList();
    List colors = new ArrayList();
    for (Shape shape : (List<Shape>) shapes) {
      // The flipped normal drives both the face lighting and the lift test below.
      Vector3 normal = PolygonUtils.computeNormal(shape.getPoints()).scale(-1.0D);
      Color faceColor;
      if (shape.isSelected()) {
        faceColor = new Color(1.0F, 0.6F, 0.4F, 1.0F);
      } else {
        faceColor = new Color(shape.color.x, shape.color.y, shape.color.z, shape.color.w);
      }

      // lift non-horizontal faces slightly to avoid z-fighting
      Vector3 lift = normal.isCloseTo(new Vector3(0.0D, 0.0D, 1.0D)) ? new Vector3(0.0D, 0.0D, 0.0D) : new Vector3(0.0D, 0.0D, 0.002D);
      // Each loop becomes one batch entry. The loops, normals and colors lists stay parallel and
      // share the shape's normal and color.
      for (List loop : (List<List>) shape.loops) {
        loops.add(CollectionUtils.map(loop, (point) -> {
          return ((Vector3) point).add(lift);
        }));
        normals.add(normal);
        colors.add(faceColor);
      }
    }

    this.renderer.drawBatch(gl, loops, normals, colors);
  }

  /**
   * Replaces the model's shapes and schedules a repaint.
   */
  public final void setItems(List shapes) {
    this.selection.setShapes(shapes);
    this.redraw();
  }

  @Override
  public final Camera getCamera() {
    return this.camera;
  }
}
