/*
 * Hosts the application's SWT main window. It builds a toolbar, a horizontal sash holding the 3D,
 * plan and gbXML tabs beside a building tree, and a status label, then runs the event loop until
 * the shell is disposed. The model, undo history, tree and wall visibility flags, the login flag
 * and the current file live in fields and outlive each rebuild of the widgets. Calls follow a
 * fixed order: the constructor makes a starter model, run() creates the shell and calls
 * buildLayout, which creates the views and the ModelEditor and then calls refresh. refresh
 * rebuilds the menus and toolbar and, until a login succeeds, disables the controls and opens the
 * login dialog. The menu and toolbar actions pass file, undo, selection, camera and tool commands
 * to the ModelEditor.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainWindow {
    private static final Logger logger = LoggerFactory.getLogger(MainWindow.class);
    /**
     * Created once with the window, not in buildLayout, so the plan view and each new ModelEditor
     * share the same runner across layout rebuilds.
     */
    private final TaskRunner eventHub = new TaskRunner();
    /**
     * Replaced on every buildLayout and handed to the plan view, which is given this label to
     * write status text into.
     */
    Label statusLabel;
    private Shell shell;
    /**
     * Recreated by every buildLayout; the previous instance has its event listeners cleared first.
     */
    private ModelEditor controller;
    /**
     * Null means there is no save target, so Save falls back to Save As; Open and Save As set it,
     * while New and Import clear it.
     */
    private File currentFile = null;
    private BuildingModel model;
    private UndoHistory history;
    /**
     * These three flags are read when the menu and layout are built: they pick which Show or Hide
     * item of each pair is visible, and the two tree flags are passed to the tree widgets when
     * those are constructed.
     */
    private boolean interiorWallsVisible;
    private boolean buildingTreeVisible;
    private boolean gbxmlTreeVisible;
    /**
     * These view references are package-private and are replaced by new widgets each time
     * buildLayout runs.
     */
    SplitPanel buildingTree;
    SceneCanvas view3D;
    ModelCanvas planView;
    GbxmlEditor gbxmlView;
    /**
     * Holds the last width entered for a background image, offered as the default in the next
     * prompt; it is null until the first entry.
     */
    private Double backgroundWidth;
    private CTabFolder tabFolder;
    private CTabItem view3DTab;
    private CTabItem planTab;
    private CTabItem gbxmlTab;
    private ToolBar toolBar;
    /**
     * Stays false until onLoggedIn runs; while it is false, refresh disables the tabs, tree,
     * toolbar and menu bar and shows the login dialog again.
     */
    private boolean loggedIn;

    /**
     * Starts with a model of one block at the origin, 2.4 units high, whose footprint is the four
     * corners of a 10 by 10 square; the undo history is built from that model so its first state
     * is this block.
     */
    public MainWindow() {
        model = new BuildingModel();
        List<BuildingBlock> blocks = new ArrayList<BuildingBlock>();
        BuildingBlock b = new BuildingBlock();
        b.location = new Vector3(0.0, 0.0, 0.0);
        b.setHeight(2.4);
        b.setExteriorPoints(List.of(
                new Point2(0, 0),
                new Point2(10, 0),
                new Point2(10, 10),
                new Point2(0, 10)
        ));
        blocks.add(b);
        model.setBlocks(blocks);
        history = new UndoHistory(model);
        interiorWallsVisible = true;
        buildingTreeVisible = true;
        gbxmlTreeVisible = true;
        loggedIn = false;
    }

    /**
     * The shell is opened empty and filled by buildLayout only afterwards; the widgets are
     * children of this shell, so it must exist first.
     */
    public final void run() {
        Display display = new Display();
        shell = new Shell(display);
        shell.setText("gModeller2 2024");
        shell.setSize(1100, 700);
        shell.setLayout(new GridLayout(1, false));
        shell.open();
        shell.redraw();
        buildLayout();
        // The loop ends only when the shell is disposed, for example by File, Exit.
        while (!shell.isDisposed()) {
            try {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            } catch (Exception e1) {
                logger.error("Error in main loop", e1);
                new PromptDialogs(shell)
                        .showMessage("Error", "An unexpected error has occurred:\n" + e1);
            }
        }
        // The 3D view is disposed on its own before the display is disposed.
        view3D.dispose();
        display.dispose();
    }

    /**
     * A saved remember-me token is read from the preferences node for this class's package, and
     * the dialog is told whether one exists.
     */
    private void login() {
        var soapClient = new SoapClient();
        var preferences = Preferences.userNodeForPackage(getClass());

        var rememberMeToken = preferences.get("rememberMeToken", null);
        new LoginDialog(shell).showLoginDialog(rememberMeToken != null, (credentials -> {
            // Unticking remember-me deletes any stored token before the login call is made.
            if (!credentials.rememberMe)
                preferences.remove("rememberMeToken");
            // When a token is stored and remember-me is still ticked, the token login is used and
            // the typed username and password are ignored.
            if (rememberMeToken != null && credentials.rememberMe)
                soapClient.loginWithToken(rememberMeToken)
                        .thenAccept(response -> onLoggedIn())
                        .exceptionally((e1 -> {
                            showError("Error logging in to LiveEnergy server");
                            return null;
                        }));
            else
                soapClient.login(credentials.username, credentials.password)
                        .thenAccept(response -> {
                            // The login response is a plain string: text starting with "Error:" is
                            // shown to the user as it is, and any other text is taken as the
                            // session id.
                            if (response.startsWith("Error:"))
                                showError(response);
                            else {
                                var rememberMe = credentials.rememberMe;
                                var sessionId = response;
                                var prefs = preferences;
                                var nameClient = new SoapClient();
                                // With remember-me ticked, a new token is fetched and stored when
                                // that call completes, independently of onLoggedIn; otherwise the
                                // server is asked to clear the token for this session.
                                if (rememberMe) {
                                    nameClient.getRememberMeToken(sessionId)
                                            .thenAccept(token -> prefs.put("rememberMeToken", token));
                                } else {
                                    var request = new LinkedHashMap<String, String>();
                                    request.put("sessionId", sessionId);
                                    SoapClient.soapCall(nameClient.serviceUrl, "ClearRememberMeToken", request);
                                }
                                onLoggedIn();
                            }
                        })
                        .exceptionally((e1 -> {
                            showError("Error logging in to LiveEnergy server");
                            return null;
                        }));
        }));
    }

    /**
     * The login futures may complete off the UI thread, so the flag change and refresh are posted
     * with asyncExec; because loggedIn is now true, that refresh enables the controls and does not
     * reopen the login dialog.
     */
    private void onLoggedIn() {
        Display.getDefault().asyncExec(() -> {
            loggedIn = true;
            refresh();
        });
    }

    /**
     * The message is shown on the UI thread, and the following refresh still sees loggedIn as
     * false, so the login dialog opens again after each failed attempt.
     */
    private void showError(String message) {
        Display.getDefault().asyncExec(() -> {
            new PromptDialogs(shell)
                    .showMessage("Error", message);
            refresh();
        });
    }

    /**
     * Every child of the shell is disposed first, so this method can run again to apply changed
     * tree visibility without leaving duplicate widgets behind.
     */
    private void buildLayout() {
        for (var w : shell.getChildren())
            w.dispose();

        if (controller != null)
            controller.clearEventListeners(); // in case we are re-building the layout

        // The shell's one-column grid stacks its three rows: the toolbar at the top, the sash,
        // which takes all the extra space, and the status panel at the bottom.
        toolBar = new ToolBar(shell, SWT.FLAT | SWT.HORIZONTAL);
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        var sashForm = new SashForm(shell, SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        sashForm.setLayout(new GridLayout(1, false));

        var statusPanel = new Composite(shell, SWT.NONE);
        statusPanel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        statusPanel.setLayout(new GridLayout(1, false));
        statusLabel = new Label(statusPanel, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

        var view = new Composite(sashForm, SWT.BORDER);
        view.setLayout(new FillLayout());
        var buildingTreePanel = new Composite(sashForm, SWT.BORDER);
        buildingTreePanel.setLayout(new FillLayout());
        buildingTree = new SplitPanel(buildingTreePanel, buildingTreeVisible);
        // SashForm takes one weight per child, in creation order, so the view area gets 80 percent
        // of the width and the building tree 20 percent.
        sashForm.setWeights(new int[]{80, 20});

        // Each view is created with the tab folder as its parent, because a CTabItem can only show
        // a control that is a child of its folder.
        tabFolder = new CTabFolder(view, SWT.NONE);

        view3D = new SceneCanvas(tabFolder);
        planView = new ModelCanvas(tabFolder, eventHub, statusLabel);
        gbxmlView = new GbxmlEditor(tabFolder, gbxmlTreeVisible);
        view3DTab = addTab(tabFolder, "3D View", view3D);
        planTab = addTab(tabFolder, "Plan View", planView.canvas);
        gbxmlTab = addTab(tabFolder, "gbXML View", gbxmlView.parent);
        // The 3D tab is selected after every rebuild, so toggling a tree also switches back to the
        // 3D view.
        tabFolder.setSelection(view3DTab);

        tabFolder.addSelectionListener(new TabSelectionListener(this));

        // The ModelEditor is created after the views and tabs, and it receives this window, the
        // shared runner, the model and the history.
        controller = new ModelEditor(eventHub, this, model, history);

        refresh();
        // Lays out the newly created children so they are sized right away.
        shell.layout();
    }

    /**
     * The menus and toolbar are rebuilt on each call because their enabled and visible states are
     * fixed when the items are created and depend on the selected tab and the visibility flags.
     */
    final void refresh() {
        buildMenu();
        buildToolbar();
        controller.showInteriorWalls(interiorWallsVisible);
        tabFolder.setEnabled(loggedIn);
        buildingTree.setEnabled(loggedIn);
        toolBar.setEnabled(loggedIn);
        // The menu bar is checked for null before it is enabled or disabled.
        if (shell.getMenuBar() != null)
            shell.getMenuBar().setEnabled(loggedIn);
        // Every refresh made while logged out opens the login dialog again.
        if (!loggedIn)
            login();
    }

    private static CTabItem addTab(CTabFolder tabFolder, String title, Control control) {
        CTabItem item = new CTabItem(tabFolder, SWT.NONE);
        item.setText(title);
        item.setControl(control);
        return item;
    }

    /**
     * The old items are disposed first so that repeated calls do not append duplicates. Which
     * items are enabled depends on the tab: Select, Move and Line are enabled on any tab except
     * gbXML; Rotate, Scale, Rectangle and Polygon only on the 3D tab; the window, door and vertex
     * tools only on the plan tab. For example, with the plan tab selected, Rotate and Rectangle
     * are disabled while Add Door is enabled.
     */
    private void buildToolbar() {
        for (var w : toolBar.getItems())
            w.dispose();

        addToolItem(toolBar, "/com/syneza/modeller/icons/select.png", "Select (space)", () -> controller.useSelectTool())
                .setEnabled(!isGbxmlViewSelected());
        addToolItem(toolBar, "/com/syneza/modeller/icons/move.png", "Move (m)", () -> controller.useMoveTool())
                .setEnabled(!isGbxmlViewSelected());
        addToolItem(toolBar, "/com/syneza/modeller/icons/rotate.png", "Rotate", () -> controller.useRotateTool())
                .setEnabled(isView3DSelected());
        addToolItem(toolBar, "/com/syneza/modeller/icons/scale.png", "Scale", () -> controller.useScaleTool())
                .setEnabled(isView3DSelected());
        addSeparator(toolBar);
        addToolItem(toolBar, "/com/syneza/modeller/icons/line.png", "Line (l)", () -> controller.useLineTool())
                .setEnabled(!isGbxmlViewSelected());
        addToolItem(toolBar, "/com/syneza/modeller/icons/rectangle.png", "Rectangle (r)", () -> controller.useRectangleTool())
                .setEnabled(isView3DSelected());
        addToolItem(toolBar, "/com/syneza/modeller/icons/polygon.png", "Polygon", () -> controller.usePolygonTool())
                .setEnabled(isView3DSelected());
        addSeparator(toolBar);
        addToolItem(toolBar, "/com/syneza/modeller/icons/addWindow.png", "Add Window", () -> controller.useWindowTool())
                .setEnabled(isPlanViewSelected());
        addToolItem(toolBar, "/com/syneza/modeller/icons/addDoor.png", "Add Door", () -> controller.useDoorTool())
                .setEnabled(isPlanViewSelected());
        addSeparator(toolBar);
        addToolItem(toolBar, "/com/syneza/modeller/icons/addVertex.png", "Add/Move Vertex", () -> controller.useAddVertexTool())
                .setEnabled(isPlanViewSelected());
        addToolItem(toolBar, "/com/syneza/modeller/icons/removeVertex.png", "Remove Vertex", () -> controller.useRemoveVertexTool())
                .setEnabled(isPlanViewSelected());
    }

    /**
     * Each item owns its icon image: SWT images hold native resources that garbage collection does
     * not free, so the dispose listener releases the image when the toolbar is rebuilt.
     * IOException is rethrown unchecked.
     */
    private static ToolItem addToolItem(ToolBar toolBar, String iconPath, String tooltip, Runnable action) {
        try (var stream = MainWindow.class.getResourceAsStream(iconPath)) {
            var toolItem = new ToolItem(toolBar, SWT.PUSH);
            toolItem.setToolTipText(tooltip);
            toolItem.setImage(loadIcon(iconPath));
            toolItem.addDisposeListener(e -> toolItem.getImage().dispose());
            toolItem.addSelectionListener(new RunnableSelectionAdapter(action));
            return toolItem;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The classpath resource is decoded with ImageIO, encoded again as PNG into memory, and then
     * decoded by SWT's ImageLoader; only the first image the loader returns is used.
     */
    private static Image loadIcon(String iconPath) {
        try (InputStream inputStream = MainWindow.class.getResourceAsStream(iconPath)) {
            var outputStream =new ByteArrayOutputStream();
            BufferedImage image = ImageIO.read(inputStream);
            ImageIO.write(image, "png", outputStream);
            byte[] pngData = outputStream.toByteArray();
            try (InputStream pngInputStream = new ByteArrayInputStream(pngData)) {
                ImageLoader loader = new ImageLoader();
                ImageData[] imageData = loader.load(pngInputStream);
                // Display.getCurrent() is only non-null on the UI thread, so icons must be loaded
                // from that thread, as buildToolbar does.
                return new Image(Display.getCurrent(), imageData[0]);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void addSeparator(ToolBar toolBar) {
        new ToolItem(toolBar, SWT.SEPARATOR);
    }

    /**
     * Enabled and visible flags are computed while the menu is built, so they reflect the tab
     * selected at this refresh and stay fixed until the next refresh.
     */
    private void buildMenu() {
        var menuBuilder = new MenuBuilder(shell);
        menuBuilder.addMenu("&File")
                .addItem("&New\tCtrl+N", () -> {
                    var c = controller;
                    // The plan view's selection is cleared along with the model, so no removed
                    // element stays selected.
                    c.planView.selected = null;
                    c.model.clear();
                    // The gbXML view is regenerated from the now empty model, then the state is
                    // recorded and the history reset, in the same order Open and Import use.
                    c.exportGbXml();
                    c.recordState();
                    c.history.reset();
                    currentFile = null;
                    shell.setText("gModeller2 2024");
                }).setAccelerator(SWT.CTRL | 'n')
                .addItem("&Open...\tCtrl+O", () -> {
                    FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
                    fileDialog.setText("Open");
                    // Model files use the .mod2 extension and are stored gzip-compressed, so
                    // reading goes through a GZIPInputStream.
                    fileDialog.setFilterExtensions(new String[]{"*.mod2"});
                    String path = fileDialog.open();
                    if (path != null) {
                        try (FileInputStream inputStream = new FileInputStream(path)) {
                            var c = controller;
                            c.model.clear();
                            c.planView.selected = null;
                            try (var gzipStream = new GZIPInputStream(inputStream)) {
                                c.model.readFrom(gzipStream);
                            }

                            // After the read, the gbXML view is loaded from the model that was
                            // just read in.
                            c.gbxmlView.load(c.model);
                            c.recordState();
                            c.history.reset();
                            // The current file and the title are set only after the read and the
                            // history reset finish without an exception.
                            currentFile = new File(path);
                            shell.setText("gModeller2 2024 - " + currentFile.getPath());
                        } catch (Exception e) {
                            logger.error("Error opening file", e);
                            new PromptDialogs(shell)
                                    .showMessage("Error", "Error opening file:\n" + e.getMessage());
                        }
                    }
                }).setAccelerator(SWT.CTRL | 'o')
                .addItem("Open &Background...", () -> {
                    // The action does nothing unless at least one selected item is a
                    // BuildingBlock.
                    if (CollectionUtil.anyMatch(controller.selectedItems(), element -> element instanceof BuildingBlock)) {
                        var dialog = new FileDialog(shell, SWT.OPEN);
                        dialog.setText("Open Background");
                        dialog.setFilterExtensions(new String[]{"*.png"});
                        var path = dialog.open();
                        if (path != null) {
                            var unitLabel = model.getUnitLabel();
                            // The width prompt offers the last width entered as its default; its
                            // callback opens the file only once a value is given.
                            new PromptDialogs(shell)
                                    .promptNumberWithDefault(
                                            "Width", "Image Width (" + unitLabel + ")", backgroundWidth
                                            , width -> {
                                                try (var stream = new FileInputStream(path)) {
                                                    try {
                                                        backgroundWidth = width;
                                                        var c = controller;
                                                        double widthValue = width;
                                                        // the file stream can only be read once, so the converted bytes are shared
                                                        byte[] imageBytes = null;
                                                        // Only BuildingBlock items are changed. For example,
                                                        // with three blocks selected, the image is decoded
                                                        // and converted to PNG once, for the first block,
                                                        // and all three get the same byte array and the same
                                                        // width.
                                                        for (var element : c.selectedItems()) {
                                                            if (element instanceof BuildingBlock) {
                                                                var block = (BuildingBlock) element;
                                                                block.backgroundImageWidth = widthValue;
                                                                if (imageBytes == null) {
                                                                    var output = new ByteArrayOutputStream();
                                                                    ImageIO.write(ImageIO.read(stream), "png", output);
                                                                    imageBytes = output.toByteArray();
                                                                }
                                                                block.backgroundImageBytes = imageBytes;
                                                                block.loadBackgroundImage();
                                                            }
                                                        }
                                                        c.planView.canvas.redraw();
                                                    } catch (IOException e) {
                                                        new PromptDialogs(shell).showMessage("Error", "Error opening file:\n" + e.getMessage());
                                                    }
                                                } catch (Exception e) {
                                                    logger.error("Error opening background", e);
                                                    new PromptDialogs(shell)
                                                            .showMessage("Error", "Error opening file:\n" + e.getMessage());
                                                }
                                            });
                        }
                    }
                })
                .addItem("Clear Background", () -> {
                    // Both the decoded image and its stored bytes are cleared, and items that are
                    // not blocks are skipped.
                    controller.selectedItems().forEach(element -> {
                        if (element instanceof BuildingBlock) {
                            var block = (BuildingBlock) element;
                            block.backgroundImage = null;
                            block.backgroundImageBytes = null;
                        }
                    });
                    controller.planView.canvas.redraw();
                })
                .addSeparator()
                .addItem("&Save\tCtrl+S", () -> {
                    // Without a current file, Save behaves exactly like Save As.
                    if (currentFile != null) {
                        try (FileOutputStream outputStream = new FileOutputStream(currentFile)) {
                            controller.writeModel(outputStream);
                        } catch (Exception e) {
                            logger.error("Error saving file", e);
                            new PromptDialogs(shell)
                                    .showMessage("Error", "Error saving file:\n" + e.getMessage());
                        }
                    } else {
                        saveAs();
                    }
                }).setAccelerator(SWT.CTRL | 's')
                .addItem("Save &As...\tCtrl+Shift+S", () -> saveAs()).setAccelerator(SWT.CTRL | SWT.SHIFT | 's')
                .addSeparator()
                .addItem("Refresh gbXML", () -> controller.exportGbXml())
                .addItem("Import...", () -> {
                    var fileDialog = new FileDialog(shell, SWT.OPEN);
                    fileDialog.setText("Import");
                    // The first filter joins both patterns with a semicolon so both types are
                    // listed together; the filter names line up with the extensions by index.
                    fileDialog.setFilterExtensions(new String[]{"*.xml;*.obj", "*.xml", "*.obj"});
                    fileDialog.setFilterNames(new String[]{"All Supported", "gbXML", "Wavefront obj"});
                    String path = fileDialog.open();
                    if (path != null) {
                        try (FileInputStream inputStream = new FileInputStream(path)) {
                            // The branch is chosen by a case-sensitive ".obj" suffix, so a file
                            // ending in ".OBJ" goes down the gbXML path.
                            if (path.endsWith(".obj")) {
                                var c = controller;
                                c.model.clear();
                                c.planView.selected = null;
                                new ObjReader(c.model).read(inputStream);
                                c.exportGbXml();
                                c.recordState();
                                c.history.reset();
                            } else {
                                var c = controller;
                                c.model.clear();
                                c.planView.selected = null;
                                var importer = new GbxmlSurfaces(c.model);
                                try {
                                    // The document is parsed with the SAX builder from XmlUtils,
                                    // and both the blocks and the construction library are taken
                                    // from its root element.
                                    var doc = XmlUtils.newSaxBuilder().build(inputStream);
                                    var gbxmlElement = doc.getRootElement();
                                    importer.model.setBlocks(GbxmlSurfaces.parseSurfaces(gbxmlElement));
                                    importer.model.library = GbxmlSurfaces.buildLibrary(gbxmlElement);
                                } catch (JDOMException ex) {
                                    // JDOMException is wrapped as an IOException so that parse
                                    // errors reach the shared catch and its error dialog.
                                    throw new IOException(ex);
                                }
                                c.exportGbXml();
                                c.recordState();
                                c.history.reset();
                            }
                            // The current file is cleared after an import, so a later Save asks
                            // for a new path.
                            currentFile = null;
                            shell.setText("gModeller2 2024");
                        } catch (Exception e) {
                            logger.error("Error importing gbxml", e);
                            new PromptDialogs(shell)
                                    .showMessage("Error", "Error importing gbXML:\n" + e.getMessage());
                        }
                    }
                })
                .addItem("Export...", () -> {
                    FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
                    fileDialog.setText("Save");
                    fileDialog.setFilterExtensions(new String[]{"*.xml", "*.obj"});
                    fileDialog.setFilterNames(new String[]{"gbXML", "Wavefront obj"});
                    String path = fileDialog.open();
                    if (path != null) {
                        try (FileOutputStream outputStream = new FileOutputStream(path)) {
                            // Only a path ending in ".obj" is written as Wavefront obj; any other
                            // name gets gbXML text.
                            if (path.endsWith(".obj")) {
                                new ObjWriter(controller.model).write(outputStream);
                            } else {
                                var c = controller;
                                String content = c.gbxmlView.toXml();
                                // When the gbXML view has no XML to return, the model is exported
                                // to it first and the text is fetched again.
                                if (content == null) {
                                    c.exportGbXml();
                                    content = c.gbxmlView.toXml();
                                }
                                // getBytes uses the platform default charset to encode the XML.
                                outputStream.write(content.getBytes());
                            }
                        } catch (Exception e) {
                            logger.error("Error exporting file", e);
                            new PromptDialogs(shell)
                                    .showMessage("Error", "Error exporting gbXML:\n" + e.getMessage());
                        }
                    }
                })
                .addSeparator().addItem("E&xit", () -> shell.dispose())
                .addMenu("&Edit")
                .addItem("&Undo\tCtrl+Z", () -> {
                    var c = controller;
                    var selected = c.selectedItems();
                    var h = c.history;
                    // The last entry of the undo stack is the current state, so undoing needs at
                    // least two entries. For example, with the stack [A, B, C], C moves to the
                    // redo stack, B is restored and the stack becomes [A, B].
                    if (h.undoStack.size() > 1) {
                        h.redoStack.add(h.undoStack.removeLast());
                        h.restoreState(h.undoStack.getLast());
                    }
                    // The selection captured before the restore is marked again afterwards.
                    c.recordState();
                    c.markSelected(selected);
                }).setAccelerator(SWT.CTRL | 'z')
                .addItem("&Redo\tCtrl+Y", () -> {
                    var c = controller;
                    var selected = c.selectedItems();
                    var h = c.history;
                    // Continuing that example, Redo takes C off the redo stack, restores it and
                    // pushes it back, so the undo stack is [A, B, C] again.
                    if (!h.redoStack.isEmpty()) {
                        var currentState = h.redoStack.removeLast();
                        h.restoreState(currentState);
                        h.undoStack.add(currentState);
                    }
                    c.recordState();
                    c.markSelected(selected);
                }).setAccelerator(SWT.CTRL | 'y')
                .addSeparator()
                .addItem("Cu&t\tCtrl+X", () -> controller.cut()).setAccelerator(SWT.CTRL | 'x')
                .setEnabled(!isGbxmlViewSelected())
                .addItem("&Copy\tCtrl+C", () -> controller.copy()).setAccelerator(SWT.CTRL | 'c')
                .setEnabled(!isGbxmlViewSelected())
                .addItem("&Paste\tCtrl+V", () -> controller.paste()).setAccelerator(SWT.CTRL | 'v')
                .setEnabled(!isGbxmlViewSelected())
                .addSeparator()
                .addItem("&Hide", () -> controller.setSelectionVisible(false))
                .setEnabled(!isGbxmlViewSelected())
                .addItem("&Show", () -> controller.setSelectionVisible(true))
                .setEnabled(!isGbxmlViewSelected())
                .addSeparator()
                .addItem("&Invert Selection", () -> {
                    // On the 3D tab, the state is recorded before inverting, and the new selection
                    // is copied to the building tree and the plan view so all three agree.
                    var c = controller;
                    if (c.mainWindow.isView3DSelected()) {
                        c.recordState();
                        c.view.selection.invertSelection();
                        var selected = c.selectedItems();
                        c.buildingTree.setSelection(selected);
                        c.planView.setSelectedItems(selected);
                    } else if (c.mainWindow.isPlanViewSelected()) {
                        var planView = c.planView;
                        // The current plan selection is copied before selectAll changes it;
                        // removing the copy leaves the complement. For example, with elements {a,
                        // b, c} and {a} selected, the result is {b, c}.
                        HashSet<BuildingElement> selection = new HashSet<BuildingElement>(planView.selection);
                        planView.selectAll();
                        planView.selection.removeAll(selection);
                        planView.canvas.redraw();
                    }
                })
                .setEnabled(!isGbxmlViewSelected())
                .addItem("Select &All\tCtrl+A", () -> {
                    var c = controller;
                    Control focusControl = Display.getCurrent().getFocusControl();
                    // When a text field has focus, Ctrl+A selects its text rather than model
                    // elements.
                    if (focusControl instanceof Text)
                        ((Text) focusControl).selectAll();
                    else if (c.mainWindow.isView3DSelected()) {
                        c.recordState();
                        // The tree panel can be null, and then only the 3D view's own selection
                        // changes.
                        if (c.buildingTree.treePanel != null) {
                            c.buildingTree.treePanel.tree.tree.selectAll();
                        }
                        c.view.selection.selectAll();
                    } else if (c.mainWindow.isPlanViewSelected()) {
                        c.planView.selectAll();
                    }
                })
                .setAccelerator(SWT.CTRL | 'a')
                .setEnabled(!isGbxmlViewSelected())
                .addMenu("&View")
                .addItem("Perspective", () -> {
                    // Each camera change is applied to both the 3D view and the gbXML surface
                    // view, and both are redrawn so they keep matching.
                    var c = controller;
                    c.view.camera.orthographic = false;
                    c.gbxmlView.surfaceView.camera.orthographic = false;
                    c.view.redraw();
                    c.gbxmlView.surfaceView.redraw();
                })
                .addItem("Orthogonal Left", () -> {
                    var c = controller;
                    c.view.camera.viewLeft();
                    c.gbxmlView.surfaceView.camera.viewLeft();
                    c.view.redraw();
                    c.gbxmlView.surfaceView.redraw();
                })
                .addItem("Orthogonal Right", () -> {
                    var c = controller;
                    c.view.camera.viewRight();
                    c.gbxmlView.surfaceView.camera.viewRight();
                    c.view.redraw();
                    c.gbxmlView.surfaceView.redraw();
                })
                .addItem("Orthogonal Plan", () -> {
                    var c = controller;
                    c.view.camera.viewTop();
                    c.gbxmlView.surfaceView.camera.viewTop();
                    c.view.redraw();
                    c.gbxmlView.surfaceView.redraw();
                })
                .addItem("Orthogonal Front", () -> {
                    var c = controller;
                    c.view.camera.viewFront();
                    c.gbxmlView.surfaceView.camera.viewFront();
                    c.view.redraw();
                    c.gbxmlView.surfaceView.redraw();
                })
                .addItem("Orthogonal Back", () -> {
                    var c = controller;
                    c.view.camera.viewBack();
                    c.gbxmlView.surfaceView.camera.viewBack();
                    c.view.redraw();
                    c.gbxmlView.surfaceView.redraw();
                })
                .addSeparator()
                .addItem("&Hide Interior Walls", () -> setInteriorWallsVisible(false))
                .setEnabled(!isPlanViewSelected())
                .setVisible(interiorWallsVisible)
                .addItem("&Show Interior Walls", () -> setInteriorWallsVisible(true))
                .setEnabled(!isPlanViewSelected())
                .setVisible(!interiorWallsVisible)
                .addItem("&Hide Gbxml Tree", () -> setGbxmlTreeVisible(false))
                .setVisible(gbxmlTreeVisible)
                .addItem("&Show Gbxml Tree", () -> setGbxmlTreeVisible(true))
                .setVisible(!gbxmlTreeVisible)
                .addItem("&Hide Building Tree", () -> setBuildingTreeVisible(false))
                .setVisible(buildingTreeVisible)
                .addItem("&Show Building Tree", () -> setBuildingTreeVisible(true))
                .setVisible(!buildingTreeVisible)
                .addMenu("&Insert")
                .addItem("Line", () -> controller.useLineTool())
                .setEnabled(!isGbxmlViewSelected())
                .addItem("Measure Line", () -> controller.planView.setTool(controller.planView.measureLineTool))
                .setEnabled(isPlanViewSelected())
                .addItem("Rectangle", () -> controller.useRectangleTool())
                .setEnabled(isView3DSelected())
                .addItem("Polygon", () -> controller.usePolygonTool())
                .setEnabled(isView3DSelected())
                .addSeparator()
                .addItem("Window", () -> controller.useWindowTool())
                .setEnabled(isPlanViewSelected())
                .addItem("Door", () -> controller.useDoorTool())
                .setEnabled(isPlanViewSelected())
                .addMenu("&Constructions")
                .addItem("&Edit Constructions", () -> {
                    var c = controller;
                    // The dialog is given the model's construction library and opens its own
                    // shell; this action does not wait for it to close.
                    var editor = new ConstructionsDialog(c.model.library);
                    editor.shell.open();
                })
                .addMenu("&Tools")
                .addItem("Select", () -> controller.useSelectTool())
                .setEnabled(!isGbxmlViewSelected())
                .addItem("Move", () -> controller.useMoveTool())
                .setEnabled(!isGbxmlViewSelected())
                .addItem("Move Vertex", () -> controller.useTool(controller.moveVertexTool))
                .setEnabled(isView3DSelected())
                .addItem("Move Face", () -> controller.useTool(controller.moveFaceTool))
                .setEnabled(isView3DSelected())
                .addItem("Scale", () -> controller.useScaleTool())
                .setEnabled(!isGbxmlViewSelected())
                .addItem("Rotate", () -> controller.useRotateTool())
                .setEnabled(isView3DSelected())
                .addSeparator()
                .addItem("Add/Move Vertex", () -> controller.useAddVertexTool())
                .setEnabled(isPlanViewSelected())
                .addItem("Remove Vertex", () -> controller.useRemoveVertexTool())
                .setEnabled(isPlanViewSelected())
                .addMenu("&Help")
                .addItem("&Tutorial", () -> {
                    HelpDialogs.showTutorial();
                })
                .addItem("&About", () -> {
                    HelpDialogs.showAbout(shell);
                });
    }

    /**
     * Interior wall visibility only needs a refresh, which passes the flag to the ModelEditor and
     * rebuilds the menu.
     */
    private void setInteriorWallsVisible(boolean b) {
        interiorWallsVisible = b;
        refresh();
    }

    /**
     * The tree widgets take their visibility when they are constructed, so both tree toggles
     * rebuild the whole layout; the model and history are kept because they are fields.
     */
    private void setBuildingTreeVisible(boolean b) {
        buildingTreeVisible = b;
        buildLayout();
    }

    private void setGbxmlTreeVisible(boolean b) {
        gbxmlTreeVisible = b;
        buildLayout();
    }

    /**
     * The current file and the title change only when writeModel returns without an exception; if
     * it fails, the previous save target is kept.
     */
    private void saveAs() {
        FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
        fileDialog.setText("Save");
        fileDialog.setFilterExtensions(new String[]{"*.mod2"});
        String path = fileDialog.open();
        if (path != null) {
            try (FileOutputStream outputStream = new FileOutputStream(path)) {
                controller.writeModel(outputStream);
                currentFile = new File(path);
                shell.setText("gModeller2 2024 - " + currentFile.getPath());
            } catch (Exception e) {
                logger.error("Error saving file", e);
                new PromptDialogs(shell)
                        .showMessage("Error", "Error saving file:\n" + e.getMessage());
            }
        }
    }

    /**
     * The tab is compared by identity with the stored tab items, which buildLayout replaces, so
     * the comparison always uses the current tabs; the ModelEditor also calls this through its
     * reference to the window.
     */
    public final boolean isView3DSelected() {
        return tabFolder.getSelection() == view3DTab;
    }

    public final boolean isPlanViewSelected() {
        return tabFolder.getSelection() == planTab;
    }

    private boolean isGbxmlViewSelected() {
        return tabFolder.getSelection() == gbxmlTab;
    }

}
