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
    var canvas = owner;
    GC gc1 = gc;
    ModelCanvas canvas1 = canvas;
    gc1.setBackground(canvas1.canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
    gc1.fillRectangle(0, 0, canvas1.canvas.getClientArea().width, canvas1.canvas.getClientArea().height);
    int width = canvas1.canvas.getClientArea().width;
    int height = canvas1.canvas.getClientArea().height;
    gc1.setLineWidth(1);
    double minPxWidth = 10;
    for (var lineWidth : List.of(1e-1, 1e0, 1e1, 1e2, 1e3)) {
      var pxWidth = lineWidth * canvas1.scale;
      if (pxWidth < minPxWidth) continue;
      gc1.setForeground(new Color(230, 230, 230));
      var x = canvas1.toModelX(0);
      var startX0 = x - x % lineWidth;
      while (startX0 <= canvas1.toModelX(width)) {
        gc1.drawLine(canvas1.toScreenX(startX0), 0, canvas1.toScreenX(startX0), height);
        startX0 += lineWidth;
      }
      var y = canvas1.toModelY(0);
      var startY0 = y - y % lineWidth;
      while (startY0 >= canvas1.toModelY(height)) {
        gc1.drawLine(0, canvas1.toScreenY(startY0), width, canvas1.toScreenY(startY0));
        startY0 -= lineWidth;
      }
      gc1.setLineWidth(2);
    }
    gc1.setForeground(new Color(170, 110, 110));
    gc1.setLineWidth(1);
    gc1.drawLine(0, canvas1.toScreenY(0), canvas1.toScreenX(0), canvas1.toScreenY(0));
    gc1.setLineWidth(2);
    gc1.drawLine(canvas1.toScreenX(0), canvas1.toScreenY(0), width, canvas1.toScreenY(0));
    gc1.setForeground(new Color(110, 170, 110));
    gc1.setLineWidth(2);
    gc1.drawLine(canvas1.toScreenX(0), 0, canvas1.toScreenX(0), canvas1.toScreenY(0));
    gc1.setLineWidth(1);
    gc1.drawLine(canvas1.toScreenX(0), canvas1.toScreenY(0), canvas1.toScreenX(0), height);
    ModelCanvas canvas2 = owner;
    GC gc2 = gc;
    ModelCanvas canvas3 = canvas2;
    if (canvas2.selected != null) {
      ImageData image = canvas3.selected.backgroundImage;
      double size = canvas3.selected.backgroundImageWidth;
      if (image != null) {
        Image bgImg = new Image(gc2.getDevice(), image);
        gc2.setAlpha(50);
        double scale = size / image.width;
        gc2.drawImage(bgImg, 0, 0, image.width, image.height,
            canvas3.toScreenX(0),
            canvas3.toScreenY(image.height * scale),
            (int) (image.width * canvas3.scale * scale),
            (int) (image.height * canvas3.scale * scale));
        bgImg.dispose();
        gc2.setAlpha(255);
        gc2.setTransform(null);
      }
    }
    owner.paint(gc);
    owner.tools.forEach(t -> t.paint(gc));
  }
}
