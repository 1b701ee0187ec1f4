/*
 * Works out again, each time the remember button is toggled, whether the username and password
 * fields are editable.
 */
package unnamed;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

final class RememberMeListener extends SelectionAdapter {
	private Button rememberButton;
	private boolean remember;
	private Text usernameText;
	private Text passwordText;

	RememberMeListener(Button rememberButton, boolean remember, Text usernameText, Text passwordText) {
		super();
		this.rememberButton = rememberButton;
		this.remember = remember;
		this.usernameText = usernameText;
		this.passwordText = passwordText;
	}

	@Override
	public final void widgetSelected(SelectionEvent event) {
		// The fields stay disabled only when the button is selected, the dialog began with
		// remember true, and the username is empty. For example, checking the box again after
		// typing a name leaves both fields enabled.
		boolean enabled = !rememberButton.getSelection() || !remember || !usernameText.getText().isEmpty();
    usernameText.setEnabled(enabled);
    passwordText.setEnabled(enabled);
	}
}
