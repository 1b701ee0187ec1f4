/*
 * Shows two help views: an information box with a fixed title and message, which blocks until
 * dismissed, and a separate window that renders a bundled Markdown tutorial as HTML in an SWT
 * browser.
 */
package unnamed;

import java.io.IOException;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class HelpDialogs {
	public static void showAbout(Shell shell) {
		var dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		dialog.setText("About Modeller");
		dialog.setMessage("gModeller2 2024\nDeveloped by Example Software.");

		dialog.open();
	}

	public static void showTutorial() {
		try (var in = HelpDialogs.class.getResourceAsStream("/com/syneza/modeller/help/Tutorial.md")) {
			// The bytes are decoded with the platform default charset.
			var tutorialContent = new String(in.readAllBytes());
			// Display.getCurrent only returns a display on the SWT user-interface thread, so the
			// tutorial must be opened from that thread.
			var display = Display.getCurrent();

			var document = Parser.builder().build().parse(tutorialContent);
			var renderer = HtmlRenderer.builder().build();
			var content = renderer.render(document);

			var helpWindow = new Shell(display);
			helpWindow.setText("Help");
			helpWindow.setSize(1_000, 800);
			helpWindow.setLayout(new FillLayout());
			// The rendered HTML replaces the $CONTENT marker inside a fixed page whose style sets
			// a sans-serif font.
			new Browser(helpWindow, SWT.NONE).setText("""
					<html>
						<head>
							<style>
								html {
									font-family: sans-serif;
								}
							</style>
						</head>
						<body>
							$CONTENT
						</body>
					</html>
				""".replace("$CONTENT", content));

			helpWindow.open();
		} catch (IOException e) {
			throw new RuntimeException("Error displaying tutorial", e);
		}
	}
}
