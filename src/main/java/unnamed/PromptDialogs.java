/*
 * Opens small modal SWT dialogs over a parent shell: an error message box, a text prompt and a
 * number prompt. Each prompt builds a two-column grid with a label, a text field, OK and Cancel,
 * then returns right after opening. The result reaches the consumer only when OK succeeds; Cancel
 * or closing the window delivers nothing.
 */
package unnamed;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public final class PromptDialogs {
	private final Shell parent;

	public PromptDialogs(Shell parent) {
		this.parent = parent;
	}

	/**
	 * Always shows an error icon with a single OK button, whatever the title is.
	 */
	public final void showMessage(String title, String message) {
		MessageBox messageBox = new MessageBox(parent, SWT.ICON_ERROR | SWT.OK);
		messageBox.setText(title);
		messageBox.setMessage(message);
		messageBox.open();
	}

	/**
	 * A null initialText leaves the field empty; any other value is preselected so that typing
	 * replaces it. The consumer gets the raw text, which may be empty.
	 */
	public final void promptText(String title, String label, String initialText, Consumer consumer) {
		final Shell shell = new Shell(this.parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText(label + ":");
		final Text text = new Text(shell, SWT.BORDER);
		if (initialText != null) {
			text.setText(initialText);
			text.selectAll();
		}
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridData buttonData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		buttonData.widthHint = 80;
		Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText("OK");
		okButton.setLayoutData(buttonData);
		// The text is read before the shell is disposed, because a disposed SWT Text widget can no
		// longer be queried.
		okButton.addListener(SWT.Selection, event -> {
        consumer.accept(text.getText());
        shell.dispose();
    });
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.setLayoutData(buttonData);
		cancelButton.addListener(SWT.Selection, event -> shell.dispose());
		// Pressing Enter in the field triggers OK.
		shell.setDefaultButton(okButton);
		shell.pack();
		shell.open();
		// Centering runs after pack and open, once the dialog's final size is known.
		centerShell(parent, shell);
	}

	public final void promptNumber(String title, String label, Consumer<Double> consumer) {
		promptNumberWithDefault(title, label, null, consumer);
	}

	public final void promptNumberWithDefault(String title, String label, Double defaultValue, Consumer<Double> consumer) {
		final Shell shell = new Shell(this.parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText(label + ":");
		final Text text = new Text(shell, SWT.BORDER);
		if (defaultValue != null) {
			text.setText(String.valueOf(defaultValue));
			text.selectAll();
		}

		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridData buttonData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		buttonData.widthHint = 80;
		Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText("OK");
		okButton.setLayoutData(buttonData);
		// Unparsable input shows an error and keeps the dialog open for another try. A valid entry
		// such as "2.5" closes the dialog first, then 2.5 reaches the consumer.
		okButton.addListener(SWT.Selection, event -> {
        try {
            double value = Double.parseDouble(text.getText());
            shell.dispose();
            consumer.accept(value);
        } catch (NumberFormatException e) {
            showMessage("Error", "Invalid input. Please enter a valid number.");
        }

    });
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.setLayoutData(buttonData);
		cancelButton.addListener(SWT.Selection, event -> shell.dispose());
		shell.setDefaultButton(okButton);
		shell.pack();
		shell.open();
		centerShell(parent, shell);
	}

	/**
	 * Centers dialog over owner. For an owner at x 100 and width 800 and a dialog 200 wide, x is
	 * 100 + (800 - 200) / 2 = 400. A dialog larger than the owner lands left of or above it.
	 */
	private static void centerShell(Shell owner, Shell dialog) {
		Rectangle ownerBounds = owner.getBounds();
		Rectangle dialogBounds = dialog.getBounds();
		int x = ownerBounds.x + (ownerBounds.width - dialogBounds.width) / 2;
		int y = ownerBounds.y + (ownerBounds.height - dialogBounds.height) / 2;
		dialog.setLocation(x, y);
	}
}
