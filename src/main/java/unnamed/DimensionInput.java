/*
 * Collects a number typed key by key into the inherited text buffer and, on Enter, parses it and
 * passes the value with the inherited anchor to each attached listener. Redraws and screen
 * projection go to the canvas given at construction.
 */
package unnamed;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

public final class DimensionInput extends TypedInput {
    private final SceneCanvas canvas;
    boolean allowNegative;

    public DimensionInput(final SceneCanvas canvas) {
        this.allowNegative = false;
        this.canvas = canvas;
    }

    public final void setOnInput(BiConsumer<Double, Vector3> listener) {
        attach(listener);
    }

    public final Vector3 constrain(Vector3 point) {
        return resolvePoint(point);
    }

    /**
     * Steps the given distance from the first point toward the second along their unit direction;
     * from (0,0,0) to (10,0,0) with distance 3 gives (3,0,0).
     */
    public static Vector3 interpolate(final Vector3 from, final Vector3 to, final double distance) {
        return from.add(to.subtract(from).normalize().scale(distance));
    }

    @Override
    public final void update() {
        this.canvas.redraw();
    }

    @Override
    public final Vector3 transform(final Vector3 point) {
        return this.canvas.toScreen(point);
    }

    @Override
    public final void handleKey(final KeyEvent keyEvent) {
        // Digits are always appended, a minus sign only as the first character when negatives are
        // allowed, and a decimal point only once, so the buffer stays parseable as a double.
        if (keyEvent.character >= '0' && keyEvent.character <= '9') {
            this.text += keyEvent.character;
        } else if (keyEvent.character == '-' && this.text.isEmpty() && this.allowNegative) {
            this.text += keyEvent.character;
        } else if (keyEvent.character == '.' && !this.text.contains(".")) {
            this.text += keyEvent.character;
        } else if (keyEvent.keyCode == SWT.BS && !this.text.isEmpty()) {
            this.text = this.text.substring(0, this.text.length() - 1);
        } else if (keyEvent.keyCode == SWT.CR || keyEvent.keyCode == SWT.LF) {
            try {
                final double value = Double.parseDouble(this.text);
                this.attachments.forEach((Consumer<BiConsumer>) listener -> listener.accept(value, this.anchor));
            } catch (NumberFormatException ex) {
                this.text = null;
            }
        }
    }
}
