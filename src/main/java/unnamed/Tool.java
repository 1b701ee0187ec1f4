/*
 * Declares the callbacks an editing or drawing tool can receive, for mouse, key, paint and reset
 * events; each defaults to doing nothing, so an implementation overrides only the events it
 * handles.
 */
package unnamed;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

/**
 * 편집과 드로잉 단계별 동작을 정의하는 기능체
 */
public interface Tool {
    default void mouseDown(MouseEvent e) {}

    default void mouseUp(MouseEvent e) {}

    default void mouseMove(MouseEvent e) {}

    default void mouseDrag(MouseEvent e) {}

    default void mouseScrolled(MouseEvent e) {}

    default void mouseDoubleClick(MouseEvent e) {}

    default void mouseExit(MouseEvent e) {}

    default void keyDown(KeyEvent e) {}

    default void paint(GC gc) {}

    default void reset() {}
}
