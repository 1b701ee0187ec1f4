/*
 * Edits the properties of a material XML element in a modal dialog, with one labelled text box per
 * property. Each box is filled from the matching child element in the gbXML namespace and writes
 * back on every change, creating or removing the child as needed. The element therefore changes
 * live, with no separate save step. When the shell is disposed, the listener added by open stamps
 * unit attributes on the numeric children; that only happens if open was called.
 */
package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom2.Element;
import org.jdom2.Namespace;

// Material dialog
public final class MaterialDialog {
    private static final Namespace gbxmlNamespace =
            Namespace.getNamespace("http://www.gbxml.org/schema");

    Shell shell;
    private Element element;

    public MaterialDialog(Element element) {
        this.element = element;
        shell = new Shell(Display.getCurrent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText("Material");
        shell.setSize(350, 400);
        shell.setLayout(new GridLayout(2, false));
        // Escape closes the shell, which by SWT default disposes it and so runs the unit-setting
        // listener just as the Close button does.
        shell.addTraverseListener(event -> {
            if (event.keyCode == SWT.ESC) {
                shell.close();
            }
        });

        addTextField("Name", "Name");
        addTextField("Description", "Description");
        addTextField("R-Value ((m\u00b2.K)/W)", "R-value");
        addTextField("Thickness (m)", "Thickness");
        addTextField("Conductivity (W/(m.K))", "Conductivity");
        addTextField("Density (kg/m\u00b3)", "Density");
        addTextField("Permeance (Wb/A)", "Permeance");
        addTextField("Porosity (%)", "Porosity");
        addTextField("Specific Heat (J/(kg.K))", "SpecificHeat");
        addTextField("Recycled Content (%)", "RecycledContent");

        Button button = new Button(shell, SWT.PUSH);
        button.setText("Close");

        button.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
        button.addSelectionListener(new MaterialCloseListener(this));
    }

    public final void open() {
        // Set unit attributes when the dialog is disposed
        shell.addDisposeListener(event -> {
            setUnits("R-value", "SquareMeterKPerW");
            setUnits("Thickness", "Meters");
            setUnits("Conductivity", "WPerMeterK");
            setUnits("Density", "KgPerCubicM");
            setUnits("Permeance", "PermSI");
            setUnits("Porosity", "Percent");
            setUnits("SpecificHeat", "JPerKgK");
            setUnits("RecycledContent", "Percent");
        });

        shell.open();
    }

    // Add an input area. When the text gets changed it modifies the relevant element.
    // If the element doesn't exist, create it and add it as a child
    // If the text is empty, remove it instead
    private Text addTextField(String labelText, String elementName) {
        Label label = new Label(shell, SWT.NONE);
        label.setText(labelText + ":");
        Text text = new Text(shell, SWT.NONE | SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Init text value
        String val = element.getChildText(elementName, gbxmlNamespace);
        if (val != null) {
            text.setText(val);
        }

        text.addModifyListener(event -> {
            String newText = text.getText();
            if (newText.isEmpty()) {
                element.removeChildren(elementName, gbxmlNamespace);
                return;
            } else {
                // getChild returns only the first matching child, so with duplicates only that one
                // is updated, while clearing the box removes all of them.
                Element e = element.getChild(elementName, gbxmlNamespace);
                if (e == null) {
                    e = new Element(elementName, gbxmlNamespace);
                    element.addContent(e);
                }
                e.setText(newText);
            }
        });

        return text;
    }

    /**
     * Applies to every child with that name; a property whose box was left empty has no child and
     * so gets no unit.
     */
    private void setUnits(String elementName, String unit) {
        element.getChildren(elementName, gbxmlNamespace)
                .forEach(valElement -> valElement.setAttribute("unit", unit));
    }
}
