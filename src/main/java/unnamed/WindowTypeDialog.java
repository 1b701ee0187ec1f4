/*
 * Edits a window type XML element in a modal dialog, using the same live-edit pattern as the
 * material dialog. Each text box loads its value from a gbXML-namespace child and rewrites that
 * child on every change. Solar heat gain coefficients share one element name and are told apart by
 * their solarIncidentAngle attribute. There is one box per angle, plus one for the coefficient
 * without an angle. When the shell is disposed, the listener added in open sets unit and type
 * attributes on the U-value and Transmittance children.
 */
package unnamed;

import java.util.List;
import java.util.Objects;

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

// Window type dialog
public final class WindowTypeDialog {
    private static Namespace gbxmlNamespace = Namespace.getNamespace("http://www.gbxml.org/schema");

    Shell shell;
    private Element element;

    public WindowTypeDialog(Element element) {
        this.element = element;
        shell = new Shell(Display.getCurrent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText("WindowType");
        shell.setSize(400, 400);
        shell.setLayout(new GridLayout(2, false));
        // Escape closes and, by SWT default, disposes the shell, which runs the setUnits listener
        // registered in open.
        shell.addTraverseListener(event -> {
            if (event.keyCode == SWT.ESC) {
                shell.close();
            }
        });

        addTextField("Name", "Name");
        addTextField("Description", "Description");
        addTextField("U-Value (W/(m\u00b2.K))", "U-value");
        addSolarGainField("SolarHeatGainCoeff (0\u00b0)", "SolarHeatGainCoeff", "0");
        addSolarGainField("SolarHeatGainCoeff (40\u00b0)", "SolarHeatGainCoeff", "40");
        addSolarGainField("SolarHeatGainCoeff (50\u00b0)", "SolarHeatGainCoeff", "50");
        addSolarGainField("SolarHeatGainCoeff (60\u00b0)", "SolarHeatGainCoeff", "60");
        addSolarGainField("SolarHeatGainCoeff (70\u00b0)", "SolarHeatGainCoeff", "70");
        addSolarGainField("SolarHeatGainCoeff (80\u00b0)", "SolarHeatGainCoeff", "80");
        // A null angle selects the SolarHeatGainCoeff child that has no solarIncidentAngle
        // attribute at all.
        addSolarGainField("SolarHeatGainCoeff", "SolarHeatGainCoeff", null);
        addTextField("Transmittance", "Transmittance");

        Button button = new Button(shell, SWT.PUSH);
        button.setText("Close");
        button.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
        button.addSelectionListener(new WindowTypeCloseListener(this));
    }

    public final void open() {
        shell.open();
        // setUnits runs once, on disposal, so children created while typing lack these attributes
        // until the dialog is disposed.
        shell.addDisposeListener(event -> setUnits());
    }

    private void setUnits() {
        // Every Transmittance child is marked as a visible fraction, overwriting any unit or type
        // values already present.
        element.getChildren("Transmittance", gbxmlNamespace)
                .forEach(valElement -> valElement.setAttribute("unit", "Fraction"));
        element.getChildren("Transmittance", gbxmlNamespace)
                .forEach(valElement -> valElement.setAttribute("type", "Visible"));
        element.getChildren("U-value", gbxmlNamespace)
                .forEach(valElement -> valElement.setAttribute("unit", "WPerSquareMeterK"));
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
                // Unlike the material dialog, every child with this name receives the new text, so
                // duplicates stay in step.
                List<Element> elements = element.getChildren(elementName, gbxmlNamespace);
                // With no existing child, a new one is appended at the end of the content. For
                // example, typing 2.8 into U-value yields <U-value>2.8</U-value> with no unit
                // until disposal.
                if (elements.isEmpty()) {
                    Element e = new Element(elementName, gbxmlNamespace);
                    e.setText(newText);
                    element.addContent(e);
                    return;
                }
                elements.forEach(e -> e.setText(newText));
            }
        });

        return text;
    }

    private void addSolarGainField(String labelText, String elementName, String attrValue) {
        Label label = new Label(shell, SWT.NONE);
        label.setText(labelText + ":");
        Text text = new Text(shell, SWT.NONE | SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // getSolarGainText returns an empty string when no child matches, so the box then starts
        // empty.
        text.setText(getSolarGainText(attrValue)); // Init text value

        text.addModifyListener(event -> {
            String newText = text.getText();

            // Only the first child whose angle equals attrValue is edited. Objects.equals lets a
            // null attrValue match a child without the attribute, so the plain field never touches
            // the child for 40 degrees.
            List<Element> elements = element.getChildren("SolarHeatGainCoeff", gbxmlNamespace);
            for (Element elem : elements) {
                if (Objects.equals(elem.getAttributeValue("solarIncidentAngle"), attrValue)) {
                    if (newText.isEmpty()) {
                        // Returning straight after the removal stops the loop from going on over
                        // the live children list it has just changed. Clearing the box removes
                        // only this one matching child.
                        element.removeContent(elem);
                        return;
                    }

                    elem.setText(newText);
                    return;
                }
            }

            // No match with non-empty text means a new coefficient. For example, typing 0.45 in
            // the 60 degree box appends <SolarHeatGainCoeff
            // solarIncidentAngle="60">0.45</SolarHeatGainCoeff>. Empty text with no match changes
            // nothing.
            if (!newText.isEmpty()) {
                Element e = new Element("SolarHeatGainCoeff", gbxmlNamespace);
                if (attrValue != null) {
                    e.setAttribute("solarIncidentAngle", attrValue);
                }
                e.setText(newText);
                element.addContent(e);
            }
        });
    }

    // Obtain the text of the value with the given angle attribute, if it exists
    private String getSolarGainText(String attrValue) {
        // Scans the children in document order and returns the text of the first match. With a
        // null angle, it picks the first coefficient that lacks the attribute.
        List<Element> elements = element.getChildren("SolarHeatGainCoeff", gbxmlNamespace);
        for (Element elem : elements) {
            String value = elem.getAttributeValue("solarIncidentAngle");
            if (Objects.equals(value, attrValue)) {
                return elem.getText();
            }
        }

        return "";
    }
}
