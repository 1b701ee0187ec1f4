/*
 * Shows a gbXML model in three SWT tabs as tree tables: Spaces, Surfaces and Openings. It also
 * edits the backing JDOM document by deleting or renaming elements. rebuildTrees fills all three
 * trees only from adjacencyMap and openingMap, never from document, so document edits do not alter
 * what it builds. Every tree node carries an ItemRefs of space, surface and opening id lists. The
 * listener classes flatten these lists into id sets for selectionListeners, and setSelectedIds
 * maps ids back to tree items. The context menu runs changeListeners after each delete or rename.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

// Tabbed tree panel for gbXML — Spaces, Surfaces, Openings in TreeTableViews.
public final class GbxmlTabPanel {
  /**
   * Every getChild and getChildren lookup passes this namespace, because gbXML elements sit in it
   * and a lookup by bare name would not match them.
   */
  private static final Namespace gbxmlNamespace = Namespace.getNamespace("http://www.gbxml.org/schema");

  private final TabFolder tabFolder;
  /**
   * Package-private so the selection and menu listener classes can read each tree's current
   * selection directly.
   */
  final TreeTableView spaces;
  final TreeTableView surfaces;
  final TreeTableView openings;

  // Data backing the trees.
  Document document;
  /**
   * rebuildTrees casts each value to a Set and each entry to a String id. The empty default makes
   * a rebuild before assignment produce three empty trees.
   */
  Map adjacencyMap = Collections.emptyMap(); // surface elements → adjacent space ids
  Map openingMap = Collections.emptyMap();  // opening elements → parent surface element

  /**
   * selectionListeners holds Consumers that receive a set of ids. changeListeners holds Runnables
   * that TreeMenuListener runs after a delete or rename.
   */
  final List selectionListeners = new ArrayList();
  final List changeListeners    = new ArrayList();

  /**
   * Tabs appear in creation order, and each gets the same Id and Type columns at 100 and 90
   * pixels.
   */
  public GbxmlTabPanel(Composite parent) {
    tabFolder = new TabFolder(parent, SWT.NONE);
    tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    spaces   = createTab(tabFolder, "Spaces",
        new String[]{"Id", "Type"}, new int[]{100, 90});
    surfaces = createTab(tabFolder, "Surfaces",
        new String[]{"Id", "Type"}, new int[]{100, 90});
    openings = createTab(tabFolder, "Openings",
        new String[]{"Id", "Type"}, new int[]{100, 90});

    // Each tab has its own listener class, which reads only that tab's tree selection.
    spaces.addSelectionListener(new SpaceSelectionListener(this));

    surfaces.addSelectionListener(new SurfaceSelectionListener(this));

    openings.addSelectionListener(new OpeningSelectionListener(this));

    // Right-click context menu
    for (TreeTableView tree : new TreeTableView[]{spaces, surfaces, openings}) {
      tree.addMenuDetectListener(new TreeMenuListener(this, tree));
    }
  }

  /**
   * ItemRefs leaves unused kinds null; for example, a surface node has null space and opening
   * lists. This turns those nulls into the immutable empty list.
   */
  static List emptyIfNull(List data) {
    return data != null ? data : Collections.emptyList();
  }
    
  // Prompts for a new space name and renames the space and every reference to it.
  final void renameSpace(final String oldName, final Runnable onDone) {
    // Display.getCurrent() is null off the SWT UI thread, so this must be called on that thread.
    PromptDialogs pd = new PromptDialogs(Display.getCurrent().getActiveShell());

    pd.promptText(
        "Rename Space",
        "New Name",
        oldName,
        new Consumer() {
          public void accept(Object value) {
            // Trimmed before the duplicate check, so " Room2 " is both compared and stored as
            // "Room2".
            String newName = ((String) value).trim();

            // Guard: reject if a space with newName already exists (case-sensitive id comparison)
            Element spaceRoot         = document.getRootElement();
            // Requires root, Campus and Building in the gbXML namespace; getChild returns null
            // otherwise, and the next call throws NullPointerException.
            Element campus          = spaceRoot.getChild("Campus", gbxmlNamespace);
            Element building        = campus.getChild("Building", gbxmlNamespace);
            List spaceChildList = building.getChildren("Space", gbxmlNamespace);
            
					  // Collects the id of each Space directly under this Building; a Space with
					  // no id contributes null.
					  List spaceIds = CollectionUtil.map(spaceChildList, new Function() {
									
									public Object apply(Object param) {
										Element el = (Element)param;
										return el.getAttributeValue("id");
									}
								}									
								);

            // Renaming a space to its own current name finds it in the list, so only the message
            // is shown and the document is untouched.
            if (spaceIds.contains(newName)) {
              new PromptDialogs(Display.getCurrent().getActiveShell())
                  .showMessage("Space Exists", "The space " + newName + " already exists.");
            } else {
              // Rename the Space element's id attribute
              XmlUtils.selectNodes(document, "//gbxml:Space")
                  .forEach(new Consumer() {
                    // Matches by calling equals on the id, so every Space must carry an id
                    // attribute.
                    public void accept(Object el) {
                      Element spaceEl = (Element) el;
                      if (spaceEl.getAttributeValue("id").equals(oldName))
                        spaceEl.setAttribute("id", newName);
                    }
                  });

              // Rename all AdjacentSpaceId elements that reference old name
              XmlUtils.selectNodes(document, "//gbxml:Surface")
                  .forEach(new Consumer() {
                    public void accept(Object el) {
                      // Works on a copy of the AdjacentSpaceId children. Each one must have a
                      // spaceIdRef, since equals is called on it.
                      for (Iterator iter = new ArrayList(((Element) el).getChildren("AdjacentSpaceId", gbxmlNamespace)).iterator(); iter.hasNext();) {
                        Element adjEl =  (Element)iter.next();
                        if (adjEl.getAttributeValue("spaceIdRef").equals(oldName))
                          adjEl.setAttribute("spaceIdRef", newName);
                      }
                    }
                  });
            }
            // Runs on both branches, so listeners also fire after the "already exists" message,
            // when nothing changed.
            onDone.run();
          }
        });
  }

  /**
   * colWidths is indexed by the length of colNames, so it must be at least as long as colNames.
   */
  private static TreeTableView createTab(TabFolder folder, String tabName,
                                    String[] colNames, int[] colWidths) {
    TabItem item = new TabItem(folder, SWT.NONE);
    item.setText(tabName);

    // SWT.MULTI allows several items to be selected; the listeners and menu flatten ids across
    // every selected item.
    TreeTableView tree = new TreeTableView(folder, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI, TreeKeyFunction.labelKey);
    tree.showHeader();
    tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    item.setControl(tree.tree);

    for (int i = 0; i < colNames.length; i++) {
      TreeColumn col = new TreeColumn(tree.tree, SWT.NONE);
      col.setText(colNames[i]);
      col.setWidth(colWidths[i]);
    }
    return tree;
  }

  // --- Delete operations ---

  // Removes the given space ids from gbXML.
  final void removeSpaces(Set ids) {
    // Remove Space elements
    XmlUtils.selectNodes(document, "//gbxml:Space")
        .forEach(new Consumer() {
          // Each matching Space is detached from its parent, taking its whole subtree with it.
          public void accept(Object el) {
            Element spaceEl = (Element) el;
            if (ids.contains(spaceEl.getAttributeValue("id")))
              spaceEl.getParent().removeContent(spaceEl);
          }
        });

    // Remove AdjacentSpaceId elements referencing deleted spaces
    XmlUtils.selectNodes(document, "//gbxml:Surface")
        .forEach(new Consumer() {
          public void accept(Object el) {
            // The snapshot copy lets removeContent detach children without changing the live JDOM
            // list being iterated.
            for (Iterator iter = new ArrayList(((Element) el).getChildren("AdjacentSpaceId", gbxmlNamespace)).iterator(); iter.hasNext();) {
              Element adjEl = (Element)iter.next();
              if (ids.contains(adjEl.getAttributeValue("spaceIdRef")))
                adjEl.getParent().removeContent(adjEl);
            }
          }
        });
  }

  /** Remove the given surface ids from gbXML document. */
  final void removeSurfaces(Set ids) {
    // A removed Surface takes its child elements with it. AdjacentSpaceId references elsewhere are
    // not touched here.
    XmlUtils.selectNodes(document, "//gbxml:Surface")
        .forEach(new Consumer() {
          public void accept(Object el) {
            Element surfaceEl = (Element) el;
            if (ids.contains(surfaceEl.getAttributeValue("id")))
              surfaceEl.getParent().removeContent(surfaceEl);
          }
        });
  }

  /** Remove the given opening ids from gbXML document. */
  final void removeOpenings(Set ids) {
    // Matches by the Opening's own id attribute; any Opening anywhere in the document with a
    // listed id is detached.
    XmlUtils.selectNodes(document, "//gbxml:Opening")
        .forEach(new Consumer() {
          public void accept(Object el) {
            Element openingEl = (Element) el;
            if (ids.contains(openingEl.getAttributeValue("id")))
              openingEl.getParent().removeContent(openingEl);
          }
        });
  }

  /** Select the given element ids. */
  public final void setSelectedIds(Set elements) {
    // Collects, per tree, every item whose ItemRefs ids share at least one entry with elements.
    // Each tree then gets its own selection.
    java.util.Set spaceSel   = new java.util.HashSet();
    java.util.Set surfaceSel = new java.util.HashSet();
    java.util.Set openingSel = new java.util.HashSet();
    
    spaces.allItems.forEach(new Consumer() {
					public void accept(Object arg_) {
						TreeItem i = (TreeItem)arg_;
						ItemRefs refs = (ItemRefs)TreeTableView.dataOf(i);
						if (containsAnyId(elements, refs.allIds()))
            spaceSel.add(i);
					}}
					);

    surfaces.allItems.forEach(new Consumer() {
					public void accept(Object arg_) {
						TreeItem i = (TreeItem)arg_;
						ItemRefs refs = (ItemRefs)TreeTableView.dataOf(i);
						if (containsAnyId(elements, refs.allIds()))
            surfaceSel.add(i);
					}}
					);

    openings.allItems.forEach(new Consumer() {
					public void accept(Object arg_) {
						TreeItem i = (TreeItem)arg_;
						ItemRefs refs = (ItemRefs)TreeTableView.dataOf(i);
						if (containsAnyId(elements, refs.allIds()))
            openingSel.add(i);
					}}
					);

    spaces.setSelection((TreeItem[]) spaceSel.toArray(new TreeItem[0]));
    surfaces.setSelection((TreeItem[]) surfaceSel.toArray(new TreeItem[0]));
    openings.setSelection((TreeItem[]) openingSel.toArray(new TreeItem[0]));
  }

  /** Returns true if any id in matchIds appears in ids. */
  private static boolean containsAnyId(Collection ids, Collection matchIds) {
    // Copies ids into a HashSet, so each element of matchIds is checked with a constant-time
    // lookup.
    java.util.Set set = new java.util.HashSet(ids);
    return CollectionUtil.anyMatch(matchIds, new IterablePredicate() {
  		public boolean test(Object arg_) {
  			return set.contains(arg_);
  		}});
  }

  /**
   * Listeners are kept in a List, so adding the same Consumer twice makes it run twice.
   */
  public final void addSelectionListener(Consumer consumer) {
    selectionListeners.add(consumer);
  }

 
  // Rebuild spaces/surfaces/openings trees from the backing model.
  public final void rebuildTrees() {
    final java.util.List spaceItems   = new ArrayList();
    // The TreeMap orders space ids with this comparator, which fixes the order of the Spaces tab.
    // Surface order under a space follows adjacencyMap's iteration order.
    Comparator comparator = new NaturalComparator();

    // Spaces tree: build spaceId->surface elements reverse map
    java.util.TreeMap spaceToSurfaces = new java.util.TreeMap(comparator);
    // Inverts the adjacency map. For example, W1→{A,B} and W2→{B} gives A→[W1] and B→[W1,W2]. A
    // surface adjacent to two spaces appears under both, and LinkedHashSet drops repeats.
    adjacencyMap.forEach(new BiConsumer() {
      public void accept(Object surface, Object spaces) {
        for (Iterator iter = ((java.util.Set) spaces).iterator(); iter.hasNext();) {
        	String spaceId= (String)iter.next();
        	Set surfaces = (Set)spaceToSurfaces.computeIfAbsent(spaceId, new Function() {
						public Object apply(Object arg0) {
							return new LinkedHashSet();
						}});
          
         surfaces.add(surface);
        }
      }
    });
    
    // spSurfaceIds is handed to the space node's ItemRefs before it is filled. It holds every
    // child surface id once the inner loop finishes.
    spaceToSurfaces.forEach(new BiConsumer() {
      public void accept(Object string, Object set) {
        java.util.List spSurfaceIds = new ArrayList();
        TreeNode spaceItem;
        (spaceItem = new TreeNode()).data = new ItemRefs(List.of((String)string), spSurfaceIds, null);
        spaceItem.texts = new String[]{(String)string};
        spaceItems.add(spaceItem);
        ((java.util.Set) set).forEach(new Consumer() {						
          public void accept(Object surface) {
          	Element surfaceEl = (Element)surface;
            String surfaceId   = surfaceEl.getAttributeValue("id");
            String surfaceType = surfaceEl.getAttributeValue("surfaceType");
            spSurfaceIds.add(surfaceId);
            TreeNode surfaceItem;
            (surfaceItem = new TreeNode()).data = new ItemRefs(null, List.of(surfaceId), null);
            surfaceItem.texts = new String[]{surfaceId, surfaceType};
            spaceItem.addChild(surfaceItem);

            // Add opening children to each surface item
            openingMap.forEach(new BiConsumer() {
              public void accept(Object element, Object o) {
                Element parentSurfaceEl = (Element)o;
                if (parentSurfaceEl.getAttributeValue("id").equals(surfaceId))
                  surfaceItem.addChild(toTreeNode((Element)element));
              }
            });
          }
        });
      }
    });
    
    spaces.setItems(spaceItems);

    // Surfaces tree: all surfaces from adjacencyMap
    java.util.List surfaceItems = new ArrayList();
    // Lists every key of adjacencyMap, including a surface whose space set is empty; such a
    // surface has no entry under the Spaces tab.
    adjacencyMap.forEach(new BiConsumer() {
      public void accept(Object element, Object o) {
      	Element surfaceEl  = (Element)element;
        String surfaceId   = surfaceEl.getAttributeValue("id");
        String surfaceType = surfaceEl.getAttributeValue("surfaceType");
        TreeNode item;
        (item = new TreeNode()).data = new ItemRefs(null, List.of(surfaceId), null);
        item.texts = new String[]{surfaceId, surfaceType};
        surfaceItems.add(item);

        // Add opening children to each surface item
        openingMap.forEach(new BiConsumer() {
          public void accept(Object o, Object o2) {
          	Element parentSurfaceEl = (Element)o2;
            if (parentSurfaceEl.getAttributeValue("id").equals(surfaceId))
              item.addChild(toTreeNode((Element)o));
          }
        });
      }
    });
    
    surfaces.setItems(surfaceItems);

    // Openings tree: flat — all openings from openingMap
    java.util.List openingItems = new ArrayList(); 
    // A flat list in openingMap's iteration order, with one node per opening and no parents.
    openingMap.forEach(new BiConsumer() {
      public void accept(Object element, Object o) {
        openingItems.add(toTreeNode((Element)element));
      }
    });
    
    openings.setItems(openingItems);
  }

  // Builds the tree node for an opening element.
  private static TreeNode toTreeNode(Element entryNode) {
    // The node's ItemRefs carries only the opening id. The Type column shows null text if
    // openingType is absent.
    String id        = entryNode.getAttributeValue("id");
    String openingType = entryNode.getAttributeValue("openingType");
    TreeNode item;
    (item = new TreeNode()).data = new ItemRefs(null, null, List.of(id));
    item.texts = new String[]{id, openingType};
    return item;
  }
}
