/*
 * Paints the owning ModelCanvas in layers: a white fill, a decimal grid, colored axes, a faint
 * background image of the selected item, then the owner's own drawing and each tool's drawing on
 * top. It only reads the owner's scale, selection and screen/model coordinate conversions.
 */
package unnamed;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

final class GridPainter implements PaintListener {
  private ModelCanvas owner;

  GridPainter(ModelCanvas owner) {
    this.owner = owner;
  }

  public final void paintControl(PaintEvent e) {
    GC gc = e.gc;
    gc.setBackground(owner.canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    gc.fillRectangle(0, 0, owner.canvas.getClientArea().width, owner.canvas.getClientArea().height);
    int width = owner.canvas.getClientArea().width;
    int height = owner.canvas.getClientArea().height;
    gc.setLineWidth(1);
    // Spacings run from 0.1 to 1000 model units and are drawn only if they span at least 10
    // pixels; at 50 pixels per unit, 0.1 (5 px) is skipped and 1, 10, 100 and 1000 are drawn.
    double minPxWidth = 10;
    for (var lineWidth : List.of(1e-1, 1e0, 1e1, 1e2, 1e3)) {
      var pxWidth = lineWidth * owner.scale;
      if (pxWidth < minPxWidth) continue;
      gc.setForeground(new Color(230, 230, 230));
      var x = owner.toModelX(0);
      var startX0 = x - x % lineWidth;
      while (startX0 <= owner.toModelX(width)) {
        gc.drawLine(owner.toScreenX(startX0), 0, owner.toScreenX(startX0), height);
        startX0 += lineWidth;
      }
      var y = owner.toModelY(0);
      var startY0 = y - y % lineWidth;
      while (startY0 >= owner.toModelY(height)) {
        gc.drawLine(0, owner.toScreenY(startY0), width, owner.toScreenY(startY0));
        startY0 -= lineWidth;
      }
      // Only the first spacing drawn is 1 pixel wide; every coarser spacing after it is 2 pixels
      // wide.
      gc.setLineWidth(2);
    }
    gc.setForeground(new Color(170, 110, 110));
    gc.setLineWidth(1);
    // Each axis is thicker on its positive side: the x axis is thin left of the origin and thick
    // right of it, and the y axis is thick above and thin below.
    gc.drawLine(0, owner.toScreenY(0), owner.toScreenX(0), owner.toScreenY(0));
    gc.setLineWidth(2);
    gc.drawLine(owner.toScreenX(0), owner.toScreenY(0), width, owner.toScreenY(0));
    gc.setForeground(new Color(110, 170, 110));
    gc.setLineWidth(2);
    gc.drawLine(owner.toScreenX(0), 0, owner.toScreenX(0), owner.toScreenY(0));
    gc.setLineWidth(1);
    gc.drawLine(owner.toScreenX(0), owner.toScreenY(0), owner.toScreenX(0), height);
    if (owner.selected != null) {
      ImageData image = owner.selected.backgroundImage;
      double size = owner.selected.backgroundImageWidth;
      if (image != null) {
        Image bgImg = new Image(gc.getDevice(), image);
        gc.setAlpha(50);
        // Scales the image to backgroundImageWidth model units wide, with its lower-left corner at
        // the origin; a 200-pixel image of width 10 gets 0.05 units per pixel and, at 20 screen
        // pixels per unit, is drawn 200 pixels wide.
        double scale = size / image.width;
        gc.drawImage(bgImg, 0, 0, image.width, image.height,
            owner.toScreenX(0),
            owner.toScreenY(image.height * scale),
            (int) (image.width * owner.scale * scale),
            (int) (image.height * owner.scale * scale));
        bgImg.dispose();
        gc.setAlpha(255);
        gc.setTransform(null);
      }
    }
    owner.paint(gc);
    owner.tools.forEach(t -> t.paint(gc));
  }
}
