/*
 * Adds column sorting to SWT tables: makeSortable marks column 0 as the ascending sort column and
 * attaches a ColumnSortListener to every column, which gets the table, the column and a change
 * callback. sortValues returns a sorted copy of a list, comparing the getter's string values.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

// Inject sorting behavior to tables
public final class TableSorter {
    public static void makeSortable(Table table, Runnable onChange) {
        // Sets only the sort indicator; no rows are reordered here.
        table.setSortColumn(table.getColumn(0));
        table.setSortDirection(SWT.UP);

        for (TableColumn col : table.getColumns()) {
            col.addSelectionListener(new ColumnSortListener(table, col, onChange));
        }
    }

    // Sort a list, numerically where both values are numbers, otherwise using natural comparison
    public static List sortValues(List list, boolean isAscending, Function getter) {
        List sorted = new ArrayList(list); // Avoid mutating the source
        // Compares as numbers when both strings parse, else with NaturalComparator: "9" sorts
        // before "10", while "10" against "abc" uses natural order. The sign flip reverses either
        // result for descending. The getter must return String.
        Collections.sort(sorted, (a, b) -> {
            String aVal = (String) getter.apply(a);
            String bVal = (String) getter.apply(b);

            Double aDoubleVal = parseDoubleOrNull(aVal);
            Double bDoubleVal = parseDoubleOrNull(bVal);

            if (aDoubleVal == null || bDoubleVal == null) {
                return NaturalComparator.compareNatural(aVal, bVal) * (isAscending ? 1 : -1);
            }

            return Double.compare(aDoubleVal, bDoubleVal) * (isAscending ? 1 : -1);
        });

        return sorted;
    }

    private static Double parseDoubleOrNull(String text) {
        try {
            // parseDouble also accepts surrounding whitespace and forms like "NaN" or "1e3".
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
