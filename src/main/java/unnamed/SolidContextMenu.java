/*
 * Builds and attaches an SWT context menu whose items depend on the types of the selected model
 * elements. buildMenu splits the selection into shape and non-shape elements, then adds only the
 * actions that fit, such as unit switching, delete, grouping, splitting, extrusion and conversions
 * between polygons, meshes, prisms and blocks. Each item's action captures the lists computed when
 * the menu was built, mutates the shared BuildingModel, and then calls the caller's onChange
 * callback. Most actions first check with isInDocument that the captured elements are still
 * top-level elements of the model.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Builds the context menu for a selection of model elements.
 */
public final class SolidContextMenu {
    /**
     * The model that every menu action edits; its elements list is also what isInDocument checks
     * against.
     */
    private final BuildingModel model;

    public SolidContextMenu(BuildingModel model) {
        this.model = model;
    }

    /**
     * Attaches a context menu with the actions that apply to the selection.
     *
     * @param owner the parent component
     * @param selection the selected elements
     * @param onChange an action to execute if the menu commits a change
     */
    public final void buildMenu(Control owner, Set<Component> selection, Runnable onChange) {
        // The previous menu is disposed on every rebuild so that repeated selection changes do not
        // leave old menus behind.
        if (owner.getMenu() != null) owner.getMenu().dispose();
        // With nothing selected the owner ends up with no context menu at all.
        if (selection.isEmpty()) {
            owner.setMenu(null);
            return;
        }

        // The new menu is attached to the owner only at the end, after all applicable items have
        // been added.
        Menu menu = new Menu(owner);
        // Shapes are the seven types listed in isShape; the order of these lists follows the
        // iteration order of the selection set.
        List<Component> shapes = CollectionUtil.filter(selection, s -> isShape(s));
        List<Component> shapeTargets = CollectionUtil.filter(selection, s -> isShape(s));
        // Non-shape elements go here; when there are none, deletion falls back to the shape list.
        List<Component> toDelete = CollectionUtil.filter(selection, s -> !isShape(s));

        // If there were other elements, use those as deletion targets instead.
        List<Component> deletionTargets = toDelete.isEmpty() ? shapeTargets : toDelete;

        // A selection whose shapes are all BuildingModel instances gets only the unit toggle,
        // which offers whichever of SI or IP is not current.
        if (shapes.size() > 0 && CollectionUtil.allMatch(shapes, s -> s instanceof BuildingModel)) {
            if (model.units == Units.SI) {
                addMenuItem(menu, "Change to IP Units", () -> {
                    model.units = Units.IP;
                    onChange.run();
                });
            } else {
                addMenuItem(menu, "Change to SI Units", () -> {
                    model.units = Units.SI;
                    onChange.run();
                });
            }
        } else {
            // Delete is offered even when the selection holds no shapes; in that case it is the
            // only item, since every later block needs at least one shape.
            addMenuItem(menu, "Delete", () -> {
                // The targets are copied into a HashSet before removal.
                model.remove(new HashSet<>(deletionTargets));
                onChange.run();
            });

            // Union and grouping need at least two shapes, so a single selected polygon gets
            // neither item.
            if (shapes.size() >= 2) {
                addMenuItem(menu, "Create Solid (Union)", () -> {
                    // Members still in the model are removed from the top level before the new
                    // Skylight takes the whole shape list as its children and is added.
                    if (isInDocument(shapes)) {
                        List<Component> members = CollectionUtil.filter(model.elements,
                            s -> shapes.contains(s));
                        model.remove(new HashSet<>(members));

                        Skylight skylight = new Skylight();
                        skylight.setChildren(shapes);
                        model.add(skylight);
                    }
                    onChange.run();
                });

                addMenuItem(menu, "Create Group", () -> {
                    // Same steps as the union above, but the shapes become children of a new
                    // Floor.
                    if (isInDocument(shapes)) {
                        List<Component> members = CollectionUtil.filter(model.elements,
                            s -> shapes.contains(s));
                        model.remove(new HashSet<>(members));

                        Floor floor = new Floor();
                        floor.setChildren(shapes);
                        model.add(floor);
                    }
                    onChange.run();
                });
            }

            if (shapes.size() > 0) {
                // Offered only when every selected shape is a Skylight.
                if (CollectionUtil.allMatch(shapes, s -> s instanceof Skylight)) {
                    addMenuItem(menu, "Split Solid", () -> {
                        if (isInDocument(shapes)) {
                            // A LinkedHashSet drops duplicates while keeping the selection order,
                            // so the released children keep that order in the model.
                            Set<Skylight> skylights = new LinkedHashSet<>();
                            shapes.forEach(shape -> {
                                if (shape instanceof Skylight) {
                                    skylights.add((Skylight) shape);
                                }
                            });

                            List<Component> added = new ArrayList<>();
                            skylights.forEach(skylight -> {
                                skylight.children.forEach(child -> {
                                    // Handle children get the parent's location applied to their
                                    // transform so their placement is kept once they are no longer
                                    // nested; other children are added unchanged.
                                    if (child instanceof Handle) {
                                        Handle handle = (Handle) child;
                                        handle.setTransform(handle.getTransform()
                                            .apply(skylight.location));
                                    }
                                    added.add(child);
                                });
                            });
                            // The skylights are removed first and their children are then added as
                            // top-level elements.
                            model.remove(skylights);
                            model.addAll(added);
                        }
                        onChange.run();
                    });
                }

                // Mirrors the split above for Floor groups: every child is lifted to the top level
                // and the floors are removed.
                if (CollectionUtil.allMatch(shapes, s -> s instanceof Floor)) {
                    addMenuItem(menu, "Ungroup", () -> {
                        if (isInDocument(shapes)) {
                            Set<Floor> floors = new LinkedHashSet<>();
                            shapes.forEach(shape -> {
                                if (shape instanceof Floor) {
                                    floors.add((Floor) shape);
                                }
                            });

                            List<Component> added = new ArrayList<>();
                            floors.forEach(floor -> {
                                floor.children.forEach(child -> {
                                    if (child instanceof Handle) {
                                        Handle handle = (Handle) child;
                                        handle.setTransform(handle.getTransform()
                                            .apply(floor.location));
                                    }
                                    added.add(child);
                                });
                            });
                            model.remove(floors);
                            model.addAll(added);
                        }
                        onChange.run();
                    });
                }

                // Shapes are all Polygon3D here, which makes the unchecked casts in this block
                // hold.
                if (CollectionUtil.allMatch(shapes, s -> s instanceof Polygon3D)) {
                    addMenuItem(menu, "Flip", () -> {
                        flip(shapes, onChange);
                    });
                    addMenuItem(menu, "Extrude...", () -> {
                        if (isInDocument(shapes)) {
                            // The unit label is read when the item is clicked, so the prompt shows
                            // the model's current units.
                            String unit = model.getUnitLabel();
                            new PromptDialogs(Display.getCurrent().getActiveShell()).promptNumber(
                                "Extrude", "Distance (" + unit + ")", value -> {
                                    Set<Polygon3D> polygons = new LinkedHashSet<>();

                                    shapes.forEach(polyshape -> {
                                        if (polyshape instanceof Polygon3D) {
                                            polygons.add((Polygon3D) polyshape);
                                        }
                                    });

                                    // Each polygon becomes a Prism with the same location and X, Y
                                    // and Z rotations, its vertex list as the base (the same list
                                    // object, not a copy) and the entered distance as height.
                                    List<Component> added = CollectionUtil.map(polygons, polygon -> {
                                        Polygon3D source = (Polygon3D) polygon;
                                        Prism prism = new Prism();
                                        prism.location = source.location;
                                        prism.rotationX = source.rotationX;
                                        prism.rotationY = source.rotationY;
                                        prism.rotationZ = source.rotationZ;
                                        prism.baseVertices = source.vertices;
                                        prism.height = value;
                                        return prism;
                                    });
                                    // New prisms are added before the source polygons are removed.
                                    model.addAll(added);
                                    model.remove(polygons);

                                    onChange.run();
                                });
                        }
                    });
                    addMenuItem(menu, "Pitch...", () -> {
                        if (isInDocument(shapes)) {
                            String unit = model.getUnitLabel();
                            new PromptDialogs(Display.getCurrent().getActiveShell()).promptNumber(
                                "Extrude", "Height (" + unit + ")", value -> {
                                    Set<Polygon3D> polygons = new LinkedHashSet<>();

                                    shapes.forEach(polyshape -> {
                                        if (polyshape instanceof Polygon3D) {
                                            polygons.add((Polygon3D) polyshape);
                                        }
                                    });

                                    // Here the conversion is left to toPrism with the entered
                                    // value, instead of copying fields as Extrude does.
                                    List<Component> added = CollectionUtil.map(polygons,
                                        polygon -> ((Polygon3D) polygon).toPrism(value));
                                    model.addAll(added);
                                    model.remove(polygons);

                                    onChange.run();
                                });
                        }
                    });

                    // The item appears when at least one polygon has a gbxmlType set.
                    if (CollectionUtil.anyMatch(shapes, s -> ((Polygon3D) s).gbxmlType != null)) {
                        addMenuItem(menu, "Remove gbXML properties", () -> {
                            if (isInDocument(shapes)) {
                                // Six fields are cleared on every selected polygon, including
                                // label and notes; onChange runs only when the polygons are still
                                // in the model.
                                shapes.forEach(shape -> {
                                    if (shape instanceof Polygon3D) {
                                        Polygon3D polygon = (Polygon3D) shape;
                                        polygon.gbxmlId = null;
                                        polygon.gbxmlParentSurface = null;
                                        polygon.gbxmlSpaces = null;
                                        polygon.gbxmlType = null;
                                        polygon.label = null;
                                        polygon.notes = null;
                                    }
                                });
                                onChange.run();
                            }
                        });
                    }
                }

                if (CollectionUtil.allMatch(shapes, s -> s instanceof Polygon3D)) {
                    // This mesh is built from world-space vertices when the menu is built, not
                    // when the item is clicked, so the check below decides whether the item is
                    // offered.
                    Mesh mesh = new Mesh();
                    mesh.faces = CollectionUtil.map(shapes,
                        s -> ((Polygon3D) s).getWorldVertices());
                    // Vertices are merged before the edge test so that corners shared by
                    // neighbouring faces compare as the same point.
                    mesh.mergeVertices();

                    // Only offer the conversion when every edge is shared by exactly two faces.
                    boolean shouldAdd = true;
                    for (List<Vector3> face : mesh.faces) {
                        for (int i = 0; i < face.size(); i++) {
                            Vector3 a = face.get(i);
                            // The modulo wraps the last vertex back to the first; for a
                            // four-vertex face, i = 3 gives the edge from vertex 3 to vertex 0.
                            Vector3 b = face.get((i + 1) % face.size());
                            int count = 0;
                            // Every face, including the current one, is scanned, so an edge always
                            // matches itself once; a count of 2 means exactly one other face
                            // shares it, in either direction.
                            for (List<Vector3> face2 : mesh.faces) {
                                for (int j = 0; j < face2.size(); j++) {
                                    Vector3 c = face2.get(j);
                                    Vector3 d = face2.get((j + 1) % face2.size());
                                    // Two edges match when the summed distances of their paired
                                    // endpoints are below 0.01, first in the same direction and
                                    // then reversed. For a closed cube of six quads every edge
                                    // counts 2; a single open square counts 1 on each edge, so no
                                    // item is added.
                                    if (Math.sqrt(a.minus(c).lengthSquared()) + Math.sqrt(
                                        b.minus(d).lengthSquared()) < 0.01) {
                                        count++;
                                    } else if (Math.sqrt(b.minus(c).lengthSquared()) + Math.sqrt(
                                        a.minus(d).lengthSquared()) < 0.01) {
                                        count++;
                                    }
                                }
                            }
                            // One edge that is unshared, or shared by three or more faces, is
                            // enough to stop the whole check.
                            if (count != 2) {
                                shouldAdd = false;
                                break;
                            }
                        }
                    }

                    if (shouldAdd) {
                        addMenuItem(menu, "Convert to Mesh", () -> {
                            // The prebuilt mesh is added and the source polygons are removed as a
                            // set.
                            model.addAll(List.of(mesh));
                            model.remove(new HashSet<>(shapes));
                            onChange.run();
                        });
                    }
                }

                if (CollectionUtil.allMatch(shapes, s -> s instanceof Mesh)) {
                    // Each face loop of each mesh becomes its own Polygon3D; a mesh with six faces
                    // yields six polygons.
                    addMenuItem(menu, "Convert to Polygons", () -> {
                        if (isInDocument(shapes)) {
                            Set<Mesh> meshes = new LinkedHashSet<>();

                            shapes.forEach(meshshape -> {
                                if (meshshape instanceof Mesh) {
                                    meshes.add((Mesh) meshshape);
                                }
                            });
                            List<Component> added = CollectionUtil.flatMap(meshes, mesh -> {
                                Mesh m = (Mesh) mesh;
                                List<Polygon3D> polygons = new ArrayList<>();
                                for (List<Vector3> loop : m.faces) {
                                    Polygon3D polygon = new Polygon3D();
                                    // Every polygon takes the mesh's location and rotations, so
                                    // all pieces keep the placement of their source mesh.
                                    polygon.location = m.location;
                                    polygon.rotationX = m.rotationX;
                                    polygon.rotationY = m.rotationY;
                                    polygon.rotationZ = m.rotationZ;
                                    // The loop is copied so the new polygon does not share its
                                    // vertex list with the mesh face.
                                    polygon.vertices = new ArrayList<>(loop);
                                    polygons.add(polygon);
                                }
                                return polygons;
                            });
                            model.addAll(added);
                            // The polygons are added before the meshes are removed.
                            model.remove(meshes);
                        }
                        onChange.run();
                    });
                    // Flipping meshes reverses every face loop; the polygon case is handled by the
                    // same helper.
                    addMenuItem(menu, "Flip", () -> {
                        flip(shapes, onChange);
                    });
                }

                if (CollectionUtil.allMatch(shapes, s -> s instanceof Prism)) {
                    addMenuItem(menu, "Convert to Block", () -> {
                        if (isInDocument(shapes)) {
                            Set<Prism> prisms = new LinkedHashSet<>();

                            shapes.forEach(prismshape -> {
                                if (prismshape instanceof Prism) {
                                    prisms.add((Prism) prismshape);
                                }
                            });
                            // Each prism is replaced by whatever its toProfile call returns.
                            List<Component> added = CollectionUtil.map(prisms,
                                prism -> ((Prism) prism).toProfile());
                            model.addAll(added);
                            model.remove(prisms);
                        }
                        onChange.run();
                    });
                    addMenuItem(menu, "Convert to Mesh", () -> {
                        // Unlike most actions here, this one applies toFaceSet to the captured
                        // prisms and removes them without first calling isInDocument.
                        model.addAll(CollectionUtil.map(shapes,
                            prism -> ((Prism) prism).toFaceSet()));
                        model.remove(new HashSet<>(shapes));
                        onChange.run();
                    });
                }

                if (CollectionUtil.allMatch(shapes, s -> s instanceof BuildingBlock)) {
                    addMenuItem(menu, "Convert to Prisms", () -> {
                        if (isInDocument(shapes)) {
                            Set<BuildingBlock> blocks = new LinkedHashSet<>();

                            shapes.forEach(blockshape -> {
                                if (blockshape instanceof BuildingBlock) {
                                    blocks.add((BuildingBlock) blockshape);
                                }
                            });
                            // flatMap lets one block turn into any number of prisms from
                            // createRooms, all added as top-level elements.
                            List<Component> added = CollectionUtil.flatMap(blocks,
                                block -> ((BuildingBlock) block).createRooms());
                            model.addAll(added);
                            model.remove(blocks);
                        }
                        onChange.run();
                    });
                    addMenuItem(menu, "Create Duplicate Above", () -> {
                        if (isInDocument(shapes)) {
                            Set<BuildingBlock> blocks = new LinkedHashSet<>();

                            shapes.forEach(blockshape -> {
                                if (blockshape instanceof BuildingBlock) {
                                    blocks.add((BuildingBlock) blockshape);
                                }
                            });
                            List<Component> added = CollectionUtil.map(blocks, source -> {
                                // The copy constructor makes a new block; the source stays in the
                                // model.
                                BuildingBlock block = new BuildingBlock((BuildingBlock)source);
                                // The copy is raised by its own height: a block at z = 0 with
                                // height 3 gets a duplicate at z = 3.
                                block.location = new Vector3(block.location.getX(), block.location.getY(), block.location.getZ() + block.height);
                                return block;
                            });
                            model.addAll(added);
                        }
                        onChange.run();
                    });
                }

                // Hide and Show sit after a separator and appear only when the selection has at
                // least one shape.
                new MenuItem(menu, SWT.SEPARATOR);
                addMenuItem(menu, "Hide", () -> {
                    // Hide and Show act on the whole selection, non-shape elements included, not
                    // only on the shapes.
                    selection.forEach(s -> s.setVisible(false));
                    onChange.run();
                });
                addMenuItem(menu, "Show", () -> {
                    selection.forEach(s -> s.setVisible(true));
                    onChange.run();
                });
            }
        }

        owner.setMenu(menu);
    }

    /**
     * Creates a push item and runs the action when it fires SWT.Selection; the item belongs to the
     * menu and is disposed along with it.
     */
    private static void addMenuItem(Menu menu, String label, Runnable action) {
        final MenuItem item = new MenuItem(menu, SWT.NONE);
        item.setText(label);
        item.addListener(SWT.Selection, ev -> {
            action.run();
        });
    }

    /**
     * Returns true for an instance of any of the seven listed types, subclasses included, and
     * false for any other element.
     */
    private static boolean isShape(Component element) {
        if (element instanceof BuildingModel) {
            return true;
        }
        if (element instanceof BuildingBlock) {
            return true;
        }
        if (element instanceof Mesh) {
            return true;
        }
        if (element instanceof Prism) {
            return true;
        }
        if (element instanceof Polygon3D) {
            return true;
        }
        if (element instanceof Skylight) {
            return true;
        }
        if (element instanceof Floor) {
            return true;
        }
        return false;
    }

    /**
     * True only when each element is still directly in model.elements; elements nested as children
     * count as absent, and an empty collection gives true.
     */
    private boolean isInDocument(Collection<Component> elements) {
        return model.elements.containsAll(elements);
    }

    /**
     * Reversing vertex order flips a face's winding; Polygon3D gets its vertex list reversed and
     * Mesh has each face loop reversed, while other types are skipped.
     */
    private static void flip(Collection<Component> elements, Runnable onChange) {
        elements.forEach(element -> {
            if (element instanceof Polygon3D) {
                Polygon3D polygon = (Polygon3D) element;
                polygon.vertices = CollectionUtil.reversed(polygon.vertices);
            } else if (element instanceof Mesh) {
                Mesh mesh = (Mesh) element;
                mesh.faces = CollectionUtil.map(mesh.faces,
                    loop -> CollectionUtil.reversed(loop));
            }
        });
        // onChange runs once after all elements have been processed, not once per element.
        onChange.run();
    }
}
