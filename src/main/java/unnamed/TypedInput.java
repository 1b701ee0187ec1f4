/*
 * Base class for typing a value at a drawing point. Pointer positions pass through resolvePoint,
 * which remembers the last point. The first key press then anchors typing there, and later points
 * snap to that anchor until the cursor moves too far away in transformed coordinates, which resets
 * everything. Subclasses interpret keys, react in update and map points to screen space for paint
 * and the distance test.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public abstract class TypedInput {
	public String text = null;
	public Vector3 anchor = null;
	private Vector3 lastPoint = null;
	public List<BiConsumer> attachments;

	public TypedInput() {
		attachments = new ArrayList();
	}

	protected abstract void update();

	protected abstract Vector3 transform(Vector3 point);

	protected abstract void handleKey(KeyEvent event);

	/**
	 * Ignored until resolvePoint has seen a point since the last reset.
	 */
	public final void keyPressed(KeyEvent keyEvent) {
		if (lastPoint != null) {
			if (text == null) {
				text = "";
				anchor = lastPoint;
			}
			handleKey(keyEvent);
			update();
		}
	}

	public final void attach(BiConsumer attachment) {
		attachments.add(attachment);
	}

	public final void paint(GC gc) {
		if (text != null && !text.isEmpty()) {
			Point extent = gc.textExtent(text);
			Vector3 anchorPoint;
			int x = (int) (anchorPoint = transform(anchor)).getX();
			int y = (int) (anchorPoint.getY() - 20.0);
			// The box is at least 40 wide; a 30 by 15 text extent gives a 40 by 19 box, drawn 20
			// units above the anchor.
			int width = Math.max(40, extent.x + 4);
			int height = extent.y + 4;
			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
			gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			gc.fillRectangle(x, y, width, height);
			gc.drawRectangle(x, y, width, height);
			gc.drawText(text, x + 2, y + 2);
		}
	}

	public final Point2 resolvePlanPoint(Point2 point) {
		Vector3 vector = new Vector3(point);
		return new Point2(resolvePoint(vector));
	}

	// Keeps the anchor while the cursor stays within 50 screen units of it
	public final Vector3 resolvePoint(Vector3 point) {
		lastPoint = point;
		// After transform, an anchor at (100,100) and a cursor at (130,140) are exactly 50 apart,
		// so the anchor is kept; any farther resets it.
		if (anchor != null && Math.sqrt(transform(anchor).subtract(transform(point)).lengthSquared()) > 50.0) {
			reset();
		}
		if (anchor != null) {
			return anchor;
		}
		return point;
	}

	public final void reset() {
		anchor = null;
		text = null;
		lastPoint = null;
	}
}
