/*
 * Builds and opens a login shell over a parent shell, with username and password fields, a
 * remember button and an OK button. Pressing OK reads the three values, disposes the shell, and
 * then passes a Credentials object to the caller's consumer. Closing the shell instead exits the
 * process through ExitOnCloseAdapter. The shell is packed and opened, then centred on the parent's
 * bounds.
 */
package unnamed;

import java.util.function.Consumer;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class LoginDialog {
	private final Shell parent;

	public LoginDialog(Shell parent) {
		this.parent = parent;
	}

	public final void showLoginDialog(boolean remember, Consumer<Credentials> consumer) {
		final Shell shell = new Shell(this.parent, 67680);
		shell.setText("Log in");
		shell.setLayout(new GridLayout(1, false));
		shell.addShellListener(new ExitOnCloseAdapter());
		Composite composite = new Composite(shell, 0);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(4, 16777216, true, false));
		new Label(composite, 0).setText("Username:");
		final Text text = new Text(composite, 2048);
		text.setLayoutData(new GridData(4, 16777216, true, true));
		new Label(composite, 0).setText("Password:");
		final Text passwordText = new Text(composite, 4196352);
		passwordText.setLayoutData(new GridData(4, 16777216, true, true));
		new Label(composite, 0);
		final Button rememberButton = new Button(composite, 32);
		rememberButton.setText("Remember Me");
		// When remember is true, the button starts selected and both fields start disabled.
		// RememberMeListener then decides on each toggle whether to enable them again.
		if (remember) {
			rememberButton.setSelection(true);
			text.setEnabled(false);
			passwordText.setEnabled(false);
		}

		rememberButton.addSelectionListener(new RememberMeListener(rememberButton, remember, text, passwordText));
		// This shared GridData replaces the layout data set on both fields above. It gives each
		// field a 250-pixel width hint.
		GridData gridData = new GridData(4, 16777216, true, true);
		gridData.widthHint = 250;
		text.setLayoutData(gridData);
		passwordText.setLayoutData(gridData);
		GridLayout innerGridLayout = new GridLayout(2, false);
		innerGridLayout.verticalSpacing = 0;
		innerGridLayout.horizontalSpacing = 0;
		Composite innerComposite = new Composite(shell, 0);
		innerComposite.setLayout(innerGridLayout);
		innerComposite.setLayoutData(new GridData(131072, 1024, true, true));
		GridData buttonGridData = new GridData(131072, 16777216, true, true);
		buttonGridData.widthHint = 80;
		Button okButton = new Button(innerComposite, 8);
		okButton.setText("OK");
		okButton.setLayoutData(buttonGridData);
		// The values are read before dispose because the widgets are unusable afterwards.
		// Disposing directly, rather than closing, does not fire the close listener, so the
		// process keeps running while the consumer handles the credentials.
		okButton.addListener(13, event -> {
        final String text2 = text.getText();
        final String text3 = passwordText.getText();
        final boolean selection = rememberButton.getSelection();
        shell.dispose();
        consumer.accept(new Credentials(text2, text3, selection));
    });
		// Pressing Enter while in the dialog activates OK through the default button.
		shell.setDefaultButton(okButton);
		shell.pack();
		shell.open();
		Shell parent = this.parent;
		Shell dialog = shell;
		Rectangle bounds = parent.getBounds();
		Rectangle dialogBounds = dialog.getBounds();
		// Centring example: a parent at x 100 with width 800 and a dialog 300 wide gives x = 100 +
		// 250 = 350. A dialog larger than its parent gets a negative offset and starts left of or
		// above the parent.
		int x = bounds.x + (bounds.width - dialogBounds.width) / 2;
		int y = bounds.y + (bounds.height - dialogBounds.height) / 2;
		dialog.setLocation(x, y);
	}
}
