/*
 * Builds a fresh context menu each time one panel tree is right-clicked, based on the ids the
 * current selection carries. The selected items' ItemRefs are split into space, surface and
 * opening id lists. Space ids take priority and give Delete, plus Rename for a single space.
 * Otherwise, surface or opening ids give one Delete that removes both kinds. Each action edits the
 * document through the panel and then runs every change listener.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;

final class TreeMenuListener implements MenuDetectListener {
	private TreeTableView tree;
	private GbxmlTabPanel tabs;

	TreeMenuListener(GbxmlTabPanel tabs,TreeTableView tree) {
	  this.tabs = tabs;
		this.tree = tree;
	}

	@Override
	public final void menuDetected(MenuDetectEvent e) {
		// emptyIfNull lets items lacking a kind, such as a surface node with a null spaces list,
		// contribute nothing to that list.
		List selSpaceData = CollectionUtil.flatMap(Arrays.asList(tree.tree.getSelection()), new Function() {
			public Object apply(Object param) {
				ItemRefs refs = (ItemRefs) TreeTableView.dataOf((TreeItem)param);
				return GbxmlTabPanel.emptyIfNull(refs.spaces);
			}
		});
		List selSurfaceData = CollectionUtil.flatMap(Arrays.asList(tree.tree.getSelection()), new Function() {
			public Object apply(Object param) {
				ItemRefs refs = (ItemRefs)TreeTableView.dataOf((TreeItem)param);
				return GbxmlTabPanel.emptyIfNull(refs.surfaces);
			}
		});
		
		List selOpeningData = CollectionUtil.flatMap(Arrays.asList(tree.tree.getSelection()), new Function() {
			public Object apply(Object param) {
				ItemRefs refs = (ItemRefs) TreeTableView.dataOf((TreeItem)param);
				return GbxmlTabPanel.emptyIfNull(refs.openings);
			}
		});
	  // Disposes the previous menu before building a new one. When no ids are selected, the tree
	  // is left with no menu.
	  if (tree.tree.getMenu() != null) tree.tree.getMenu().dispose();
	  tree.setMenu(null);
	  // Space ids win: selecting a space node together with a surface node gives only space
	  // actions, and Delete removes only the space.
	  if (!selSpaceData.isEmpty()) {
      Menu menu = new Menu(tree.tree);

      MenuItem deleteMI;
      (deleteMI = new MenuItem(menu, SWT.NONE)).setText("Delete");
      deleteMI.addListener(SWT.Selection, new Listener() {
      	
      	public void handleEvent(Event event) {
          tabs.removeSpaces(new HashSet(selSpaceData));
          Consumer<? extends Object> runListener = new Consumer<Object>() {
          	public void accept(Object o) {
          		Runnable listener = (Runnable)o;
          		listener.run();
          	}
          };
          tabs.changeListeners.forEach(runListener);
        }
      });

      MenuItem renameMI;
      // Needs exactly one selected item carrying exactly one space id, so the rename target is
      // unambiguous.
      if (tree.tree.getSelectionCount() == 1 && selSpaceData.size() == 1) {
        (renameMI = new MenuItem(menu, SWT.NONE)).setText("Rename...");
        renameMI.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) {
        		Runnable onDone = new Runnable() {
        			public void run() {
        				tabs.changeListeners.forEach(new Consumer() {
										public void accept(Object arg0) {
											Runnable listener = (Runnable)arg0;
											listener.run();
										}
                  });
              }
        		};
            // onDone runs the change listeners from inside the dialog's accept callback, whether
            // or not the new name was taken.
            tabs.renameSpace((String)selSpaceData.get(0), onDone);
          }
        });
      }

      tree.setMenu(menu);
    } else if (!selSurfaceData.isEmpty() || !selOpeningData.isEmpty()) {
      Menu menu = new Menu(tree.tree);
      MenuItem deleteMI;
      (deleteMI = new MenuItem(menu, SWT.NONE)).setText("Delete");

      deleteMI.addListener(SWT.Selection, new Listener() {
      	public void handleEvent(Event event) {
          // Ids come from the whole selection, so a surface's child openings are deleted only if
          // they were selected themselves.
          tabs.removeOpenings(new HashSet(selOpeningData));
          tabs.removeSurfaces(new HashSet(selSurfaceData));
          Consumer<? extends Object> runListener = new Consumer<Object>() {
          	public void accept(Object o) {
          		Runnable listener = (Runnable)o;
          		listener.run();
          	}
          };
          tabs.changeListeners.forEach(runListener);        
        }
      });

      tree.setMenu(menu);
    }
	}
}
