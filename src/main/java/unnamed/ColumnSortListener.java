/*
 * Handles clicks on a table column header. The clicked column becomes the sort column in ascending
 * order, and a repeat click flips the direction. The supplied callback then runs, so it can
 * re-sort the rows.
 */
package unnamed;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

final class ColumnSortListener extends SelectionAdapter {
    private Table table;
    private TableColumn column;
    private Runnable callback;

    ColumnSortListener(Table table, TableColumn column, Runnable onChange) {
        this.table = table;
        this.column = column;
        this.callback = onChange;
    }

    public final void widgetSelected(SelectionEvent event) {
        // The check compares by identity, so a first click on a different column always restarts
        // at ascending.
        if (table.getSortColumn() != column) {
            table.setSortColumn(column);
            table.setSortDirection(SWT.UP);
        } else {
            table.setSortDirection(table.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP);
        }
        callback.run();
    }
}
