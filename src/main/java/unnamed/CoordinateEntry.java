/*
 * Keyboard entry for a pair of decimal numbers typed with a single comma or x between them. On
 * Enter the pair is parsed and passed to every attached listener. Redraws go to the canvas, and
 * screen positions come from its projection.
 */
package unnamed;

import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

public final class CoordinateEntry extends TypedInput {
	private final SceneCanvas canvas;

	public CoordinateEntry(final SceneCanvas canvas) {
		this.canvas = canvas;
	}

	public final void setValueListener(final BiConsumer<Double, Double> listener) {
		this.attach(listener);
	}

	public final Vector3 resolve(final Vector3 point) {
		return this.resolvePoint(point);
	}

	public final void clear() {
		this.reset();
	}

	@Override
	public final void handleKey(final KeyEvent event) {
		if (event.character >= '0' && event.character <= '9') {
			this.text += event.character;
		}
		else if (event.character == '.' && !this.text.replaceAll("^.*[,x]", "").contains(".")) {
			this.text += event.character;
		}
		else if ((event.character == ',' || event.character == 'x') && !this.text.contains(",") && !this.text.contains("x")) {
			this.text += event.character;
		}
		else if (event.keyCode == SWT.BS && !this.text.isEmpty()) {
			this.text = this.text.substring(0, this.text.length() - 1);
		}
		else if (event.keyCode == SWT.CR || event.keyCode == SWT.LF) {
			try {
				// Exactly two parts are needed: 3.5x2 yields 3.5 and 2. Input such as 3.5x splits
				// into one part, and x2 has an empty first part that fails to parse; both set the
				// text to null.
				final String[] split = this.text.split("[,x]");
				if (split.length == 2) {
					final double x = Double.parseDouble(split[0]);
					final double y = Double.parseDouble(split[1]);
					this.attachments.forEach(ea -> ea.accept(x, y));
				}
				else {
					this.text = null;
				}
			} catch (final NumberFormatException e) {
				this.text = null;
			}
		}
	}

	@Override
	public final void update() {
		this.canvas.redraw();
	}

	@Override
	public final Vector3 transform(final Vector3 vec) {
		return this.canvas.toScreen(vec);
	}
}
