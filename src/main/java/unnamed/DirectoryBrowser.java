/*
 * A full-screen list for walking the file system through FileManager and choosing a file or
 * directory. startPick or startOpen set the mode and start a thread whose run loads the current
 * directory and shows the panel. Keys, soft-button commands and pointer gestures then drive the
 * list: entering a directory or '..' reloads it, while a final choice hands the entry and path to
 * the listener or to FileManager.openFile and clears the lists. The current path and a stack of
 * parent selections are static, so all instances share them and they persist between openings.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DirectoryBrowser extends BaseScreen implements ActionListener, Runnable
{
    /**
     * Values of mode, which decides the filter, the left soft-button label and what a final choice
     * does.
     */
    public static final int FILE_PICK = 1;
    public static final int DIR_PICK = 3;
    public static final int FILE_OPEN = 4;
    public static final int MULTI_PICK = 2;
    private static final int FILE_SAVE = 0;
    private static final int DIR_SAVE = 5;

    /**
     * Row height is the font height plus 4 pixels; visibleRows is the list height divided by it,
     * rounded down.
     */
    private int itemHeight = UiTheme.getFont().getHeight() + 4;
    private int visibleRows;
    /**
     * Index of the first shown item; scrolling keeps it between 0 and items.size() - visibleRows.
     */
    private int topIndex;
    private int selectedIndex;
    /**
     * Row at the last pointer or key step; a press on a different row resets the sideways scroll.
     */
    private int lastSelected;
    /**
     * Start point of the current gesture, -1 when none.
     */
    private int dragY = -1;
    private int dragX = -1;
    /**
     * Set once a gesture moves far enough, so its end does not count as a tap.
     */
    private boolean dragged;
    private String title;
    private Vector items;
    private Vector filters;
    private boolean loading;
    private int mode = -1;
    /**
     * One mark per listed item for MULTI_PICK, reallocated to the list size on every load.
     */
    private boolean[] selected;
    /**
     * Passed to FileManager.openFile for each transfer; both start methods set it to 1.
     */
    private int operation = 3;
    /**
     * File name used by the left soft-button command in FILE_SAVE mode.
     */
    private String selectedName = "";

    /**
     * Height used for the scrollbar track.
     */
    private int footerY;

    /**
     * Static, so the next browser opens at the last visited path; '' is the top level, where '..'
     * is not offered.
     */
    private static String currentPath = "";
    /**
     * Stack of the selected index in each parent directory, pushed on entering and popped on
     * leaving, so going up reselects the directory just left.
     */
    private static DataBuffer history = new DataBuffer();

    /**
     * Count of leading characters hidden from the selected name while it is scrolled sideways.
     */
    private int textOffset;
    private InputHandler listener;
    private Rect listArea;

    public DirectoryBrowser(GameCanvas appCanvas)
    {
        super(appCanvas);
        // The list sits 4 pixels below the title bar, leaves 6 pixels at the right for the
        // scrollbar, and loses the title, bar and 8 more pixels of height.
        listArea = new Rect(bounds.left, bounds.top + Layout.titleHeight + 4, bounds.width - 5 - 1, bounds.height - Layout.titleHeight - Layout.barHeight - 8);
        visibleRows = listArea.height / itemHeight;
        items = new Vector();
        filters = new Vector();
        footerY = bounds.height - Layout.barHeight - Layout.titleHeight;
        // Builds the soft buttons before any list is loaded.
        update();
    }

    /**
     * Prepares DIR_PICK, where choosing a file reports it to the listener; the listing and display
     * happen on a new thread through run.
     */
    public final void startPick(InputHandler actionListener, String targetName)
    {
        mode = DIR_PICK;
        this.listener = actionListener;
        this.title = targetName;
        this.operation = 1;
        loading = false;
        new Thread(this).start();
    }

    /**
     * Prepares FILE_OPEN, where only directories are listed and the chosen one is reported with
     * its parent path.
     */
    public final void startOpen(InputHandler actionListener, String targetName)
    {
        mode = FILE_OPEN;
        this.listener = actionListener;
        this.title = targetName;
        this.operation = 1;
        loading = false;
        new Thread(this).start();
    }

    /**
     * Ends the browse: both lists are emptied and the canvas updates its screen stack; every final
     * choice and the Back command come here.
     */
    private void clearLists()
    {
        items.removeAllElements();
        filters.removeAllElements();
        canvas.updateScreenStack();
    }

    /**
     * In FILE_SAVE the name is first replaced by FileManager.nextAvailableName for that path; the
     * operation code is passed on unchanged.
     */
    private void transferFile(String filename, String path, int operation)
    {
        String targetName = filename;
        if (mode == FILE_SAVE)
        {
            targetName = FileManager.nextAvailableName(targetName, path);
        }
        FileManager.openFile(targetName, path, operation);
    }

    /**
     * Fire or tap on an entry: directories and '..' navigate in every mode. Otherwise FILE_PICK
     * transfers the file, DIR_PICK reports it, DIR_SAVE just closes and MULTI_PICK toggles its
     * mark; FILE_OPEN lists no files, so here it only navigates.
     */
    private void activateItem()
    {
        String selectedItem = (String) items.elementAt(selectedIndex);
        if (selectedItem.endsWith("/") || selectedItem.equals(".."))
        {
            changeDirectory(selectedItem, true);
            return;
        }

        if (mode == FILE_PICK)
        {
            transferFile(selectedItem, currentPath, operation);
            clearLists();
            return;
        }
        if (mode == DIR_SAVE)
        {
            clearLists();
            return;
        }
        if (mode == DIR_PICK)
        {
            listener.handleSelection(selectedItem, currentPath);
            clearLists();
            return;
        }
        if (mode == MULTI_PICK)
        {
            if ((selectedItem.endsWith("/")) || (selectedItem.equals("..")))
            {
                changeDirectory(selectedItem, true);
            }
            else
            {
                selected[selectedIndex] = !selected[selectedIndex];
            }
        }

    }

    /**
     * Type 260 selects the row under the point, 261 scrolls sideways or vertically as the point
     * moves, and 262 activates the row if the point did not move; every event repaints.
     */
    protected final void onPointerEvent(InputEvent event)
    {

        if (260 == event.getType())
        {
            update();
            if (event.y > listArea.top)
            {
                // Example: rows 20 high and the list top at 30, a point at y 75 gives row 2, so
                // item topIndex + 2 is selected if it exists and is on screen.
                int row = (event.y - listArea.top) / itemHeight;

                if ((row < visibleRows) && (topIndex + row < items.size()))
                {
                    selectedIndex = topIndex + row;
                    dragY = event.y;
                    dragX = event.x;
                }

                if (lastSelected != selectedIndex)
                {
                    textOffset = 0;
                    lastSelected = selectedIndex;
                }
            }
        }
        else if (261 == event.getType())
        {

            // Sideways movement of 10 pixels or more steps the text by one character per event,
            // since dragX is not updated here; moving left reveals more of a long name until its
            // rest fits the text width.
            if (java.lang.Math.abs(event.x - dragX) >= 10)
            {
                dragged = true;
                if (event.x - dragX < 0)
                {
                    String s = ((String) items.elementAt(selectedIndex)).substring(textOffset, ((String) items.elementAt(selectedIndex)).length());
                    if (UiTheme.getFont().stringWidth(s) > listArea.width - 9 - 16)
                    {
                        textOffset++;
                    }
                }
                else if (((event.x - dragX) > 0) && (textOffset > 0))
                {
                    textOffset--;

                }
            }

            // Vertical movement of a full row scrolls by whole rows, only when the list is longer
            // than the screen. Example: rows 20 high, moving from y 200 to 150 gives 50 / 20 = 2,
            // so topIndex grows by 2, then is clamped to the last full page and to 0.
            if (java.lang.Math.abs(event.y - dragY) >= itemHeight)
            {
                dragged = true;
                if (items.size() > visibleRows)
                {
                    int rows = (dragY - event.y) / itemHeight;

                    topIndex += rows;
                    if (topIndex + visibleRows > items.size())
                    {
                        topIndex = items.size() - visibleRows;
                    }

                    if (topIndex < 0)
                    {
                        topIndex = 0;
                    }

                    dragY = event.y;
                }

            }
        }
        else if (262 == event.getType())
        {

            // A tap activates only when nothing was dragged and the release falls on the selected
            // row.
            if ((!dragged) && ((event.y - listArea.top) / itemHeight == selectedIndex - topIndex))
            {
                activateItem();
            }

            // Reset so the next gesture starts fresh.
            dragY = -1;
            dragX = -1;
            dragged = false;
        }

        canvas.repaintAll();
    }

    /**
     * Replaces the list with the current path's entries that pass matchesFilter, with '..' first
     * below the top level; returns false and leaves the list untouched when FileManager gives no
     * listing.
     */
    private boolean loadDirectory()
    {
        Enumeration entries = FileManager.listFiles(currentPath, true);

        if (entries == null)
        {
            return false;
        }

        synchronized (items)
        {
            items.removeAllElements();
            if (!currentPath.equals(""))
            {
                items.addElement("..");
            }

            for (; entries.hasMoreElements();)
            {
                String entry = (String) entries.nextElement();
                if (matchesFilter(entry))
                {
                    items.addElement(entry);
                }
            }
        }

        selected = new boolean[items.size()];
        return true;
    }

    /**
     * Navigates into targetPath, a name ending in '/', or up for '..'; any other name returns
     * false with nothing changed.
     */
    private boolean changeDirectory(String targetPath, boolean bJustInside)
    {
        if ((!targetPath.endsWith("/")) && !targetPath.equals(".."))
        {
            return false;
        }

        String oldPath = currentPath;
        if (targetPath.equals(".."))
        {
            // reduce path
            if (history.size() <= 0)
            {
                selectedIndex = 0;
            }
            else
            {
                // Going up restores the index pushed when this directory was entered, or 0 if the
                // stack is empty.
                selectedIndex = ((Integer) history.getObject(history.size() - 1)).intValue();

                history.removeObject(history.size() - 1);
            }

            if (currentPath.length() > 0)
            {
                // Searching from the second-last character skips the trailing slash, so 'E:/a/b/'
                // becomes 'E:/a/' and 'E:/' becomes ''.
                int slashPos = currentPath.lastIndexOf('/', currentPath.length() - 2);
                if (slashPos != -1)
                {
                    currentPath = currentPath.substring(0, slashPos + 1);
                }
                else
                {
                    currentPath = "";
                }
            }
        }
        else
        {
            // Saves the row chosen in the parent before descending.
            history.addObject(new Integer(selectedIndex));
            currentPath = currentPath + targetPath;

            // open an existent directory
            if (loadDirectory())
            {
                // Selects the first real entry, past '..', when there is one.
                if (items.size() > 1)
                {
                    selectedIndex = 1;
                }
                else
                {
                    selectedIndex = 0;
                }
            }
        }

        // The list scrolls only as far as the selected row needs, e.g. row 20 with 15 rows shown
        // gives top 6, so a restored selection stays on screen.
        topIndex = 0;
        if (selectedIndex >= visibleRows)
        {
            topIndex = selectedIndex - visibleRows + 1;
        }

        // Loads the new path; going up is listed only here, and a descent already listed above is
        // listed again.
        if (loadDirectory())
        {
            return true;
        }
        else
        {
            // On failure the old path is restored, while selectedIndex and topIndex keep the
            // values set above.
            currentPath = oldPath;
            // A directory that could not be listed was not entered, so its pushed index is taken
            // back.
            if (!targetPath.equals(".."))
            {
                history.removeObject(history.size() - 1);
            }
            return false;
        }
    }

    /**
     * Directory names end in '/'. FILE_OPEN lists directories only; otherwise directories always
     * pass and files pass when no filter is set or their extension, taken from the last dot and
     * lower-cased, is in filters. Example: 'Photo.JPG' checks '.jpg'; a name without a dot fails
     * when filters exist.
     */
    private boolean matchesFilter(String filename)
    {
        boolean isDir = filename.charAt(filename.length() - 1) == '/';
        if (mode == FILE_OPEN && !isDir)
        {
            return false;
        }
        if (isDir)
        {
            return true;
        }
        if (filters.isEmpty())
        {
            return true;
        }
        try
        {
            int dotPos = filename.lastIndexOf('.');
            if (dotPos < 0 || filters.indexOf(filename.toLowerCase().substring(dotPos)) < 0)
            {
                return false;
            }
            return true;
        }
        catch (Exception exception)
        {
        }
        return false;
    }

    /**
     * Soft-button commands: update builds the left button with 105 and the Back button with 0.
     */
    public final void onKeyCommand(int action, int keyCode)
    {
        String selectedItem;
        switch (action)
        {
            default:
                return;

            case 105:
                selectedItem = (String) items.elementAt(selectedIndex);

                // In FILE_SAVE the command saves selectedName into the current directory with
                // operation 3, but only below the top level; at the top level nothing happens and
                // the list stays.
                if (mode == FILE_SAVE && !currentPath.equals(""))
                {
                    transferFile(selectedName, currentPath, 3);
                }
                else if (mode == FILE_PICK || mode == DIR_PICK || mode == DIR_SAVE)
                {
                    if (selectedItem.endsWith("/") || selectedItem.equals(".."))
                    {
                        changeDirectory(selectedItem, true);
                        canvas.repaintAll();
                        return;
                    }

                    if (mode == DIR_PICK)
                    {
                        listener.handleSelection(selectedItem, currentPath);
                        clearLists();
                        return;
                    }

                    if (mode == DIR_SAVE)
                    {
                        clearLists();
                        return;
                    }

                    // In FILE_PICK, files ending in .jpg, .gif or .bmp, in any case, are ignored
                    // and the list stays open; other files are transferred and the list closes.
                    String lowerCase = selectedItem.toLowerCase();
                    if (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".gif") || lowerCase.endsWith(".bmp"))
                    {
                        return;

                    }

                    transferFile(selectedItem, currentPath, operation);
                }
                else if (mode == FILE_OPEN)
                {
                    // FILE_OPEN reports any entry other than '..', which here can only be a
                    // directory, to the listener.
                    if (selectedItem.equals(".."))
                    {
                        changeDirectory(selectedItem, true);
                        canvas.repaintAll();
                        return;
                    }
                    else
                    {
                        listener.handleSelection(selectedItem, currentPath);

                    }
                }
                else if (mode == MULTI_PICK)
                {

                    // Every marked entry is transferred with the current operation, then the list
                    // closes.
                    for (int i = 0; i < items.size(); i++)
                    {
                        if (selected[i])
                        {
                            selectedItem = (String) items.elementAt(i);
                            transferFile(selectedItem, currentPath, operation);
                        }
                    }
                }
                else
                {
                    return;
                }

                // Reached after every completed choice.
                clearLists();
                return;

            case 0:
                clearLists();
                return;
        }
    }

    /**
     * Loads the remembered path, falling back to the top level if it can no longer be listed, then
     * starts at the first row and shows the panel.
     */
    public final void run()
    {

        if (!loadDirectory())
        {
            currentPath = "";
            loadDirectory();
        }

        topIndex = selectedIndex = 0;
        canvas.showPanel(this, true);
    }

    protected final void renderContent(Graphics displayGraphics)
    {
        displayGraphics.setColor(UiTheme.palette[0]);
        displayGraphics.fillRect(0, 0, bounds.width, bounds.height);
        Layout.drawTitleBar(title, 0, 0, bounds.width, Layout.titleHeight, displayGraphics);
        Graphics g = displayGraphics;
        // For an empty list only the background and title are drawn.
        if (items.size() != 0)
        {
            int textHeight;
            Rect oldClip = ByteUtil.getClipRect(g);
            Font font = UiTheme.getFont();
            textHeight = font.getHeight();
            // Clipped to the list width less 3 pixels, keeping text off the scrollbar strip.
            g.setClip(listArea.left, bounds.top, listArea.width - 3, bounds.height);
            g.setFont(font);
            // Only rows topIndex through topIndex + visibleRows - 1 are drawn.
            for (int i = topIndex; i < items.size(); i++)
            {
                if (i > (topIndex + visibleRows) - 1)
                {
                    break;
                }

                if (i == selectedIndex)
                {
                    Layout.drawSelection(listArea.left, listArea.top + (i - topIndex) * itemHeight + 1, listArea.width - 1, itemHeight, g);

                    g.setColor(UiTheme.palette[2]);
                }
                else
                {
                    g.setColor(UiTheme.palette[1]);
                }

                String name = (String) items.elementAt(i);

                // Display names only: '..' gets a translated suffix and the drive roots C:/, E:/
                // and M:/ show translated labels, while items keeps the real names.
                if (name.equals(".."))
                {
                    name = "..".concat(LanguageSettings.translate("qtj_browser_backford").toLowerCase());
                }

                if (name.equalsIgnoreCase("C:/"))
                {
                    name = LanguageSettings.translate("qtj_phone_path");
                }

                if ((name.equalsIgnoreCase("E:/")) || (name.equalsIgnoreCase("M:/")))
                {
                    name = LanguageSettings.translate("qtj_memorycard_path");
                }

                // Names are cut to the text width, the list width less 25 pixels, minus 1.
                String shown = ByteUtil.truncateText(name, (listArea.width - 9 - 16) - 1, font, BrowserConfig.getCharWidth(BrowserConfig.fontIndex));

                // For the selected row, text still filling that width is cut again starting
                // textOffset characters in, which shows the sideways scroll.
                if (i == selectedIndex)
                {
                    if (font.stringWidth(shown) >= listArea.width - 9 - 16)
                    {
                        shown = ByteUtil.truncateText(name.substring(textOffset), (listArea.width - 9 - 16) - 1, font, BrowserConfig.getCharWidth(BrowserConfig.fontIndex));
                    }
                }
                else
                {
                    g.setColor(UiTheme.palette[1]);
                }

                // Text starts 22 pixels in and is centred in the row: with the 4-pixel spacing it
                // sits 2 pixels below the row top.
                UiTheme.drawString(shown, listArea.left + 3 + 16 + 3, listArea.top + (i - topIndex) * itemHeight + ((itemHeight - textHeight) / 2), Graphics.LEFT | Graphics.TOP, g);
            }

            g.setClip(oldClip.left, oldClip.top, oldClip.width, oldClip.height);
            // The scrollbar position is topIndex rows in pixels, over a total of all rows plus
            // footerY modulo the row height.
            Layout.drawScrollbar(topIndex * itemHeight, (items.size() * itemHeight) + footerY % itemHeight, bounds.width, Layout.titleHeight, footerY, g);
        }
    }

    protected final void onClose()
    {
    }

    /**
     * Rebuilds the soft buttons: the left one reads open only in DIR_SAVE with a file selected,
     * otherwise choose, and sends 105; the right one is Back and sends 0. Each key event and
     * pointer event of type 260 calls it first, so the label follows the selection.
     */
    protected final void update()
    {
        String leftLabel = "";
        if (items.size() != 0 && mode == DIR_SAVE)
        {
            String targetFile = (String) items.elementAt(selectedIndex);
            if (!targetFile.endsWith("/") && !targetFile.equals(".."))
            {
                leftLabel = LanguageSettings.translate("qtj_mi_open");
            }
            else
            {
                leftLabel = LanguageSettings.translate("qtj_mi_choose");
            }
        }
        else
        {
            leftLabel = LanguageSettings.translate("qtj_mi_choose");
        }

        leftButton = new MenuItem(leftLabel, 105, this, 0);
        rightButton = new MenuItem(LanguageSettings.translate("qtj_game_back"), 0, this, 0);
    }

    /**
     * Handles only events of type 257, with the key code in event.x: the select key goes up a
     * directory, '3' and '6' jump to the top and bottom, '1' and '4' move by a page, and other
     * keys map to game actions.
     */
    protected final void onKeyEvent(InputEvent event)
    {
        int type = event.getType();
        if (type != 257)
        {
            return;
        }

        String selectedItemText;
        update();
        int keyCode = event.x;

        if (canvas.matchSelectKey(keyCode))
        {
            textOffset = 0;
            changeDirectory("..", true);
        }
        else if (keyCode == '3')
        {
            textOffset = 0;
            topIndex = selectedIndex = 0;
        }
        else if (keyCode == '6')
        {
            textOffset = 0;
            int count = items.size();

            if (count > 0)
            {
                // Bottom: the last item is selected and the last full page shown, e.g. 30 items
                // and 10 rows give selected 29, top 20.
                selectedIndex = count - 1;
                if (count <= visibleRows)
                {
                    topIndex = 0;
                }
                else
                {
                    topIndex = (selectedIndex + 1) - visibleRows;
                }
            }
        }
        else if (keyCode == '1')
        {
            textOffset = 0;
            // Page up: e.g. selected 25, top 20 and 10 rows give selected 15, and top drops to 15
            // to keep it visible.
            selectedIndex -= visibleRows;

            if (selectedIndex < 0)
            {
                selectedIndex = 0;
            }
            if (topIndex > selectedIndex)
            {
                topIndex = selectedIndex;
            }
        }
        else if (keyCode == '4')
        {
            textOffset = 0;
            int count = items.size();

            if (count > 0)
            {
                // Page down: e.g. 30 items, 10 rows and selected 25 move to 35, clamped to 29, and
                // top becomes min(29, 20) = 20.
                selectedIndex += visibleRows;

                if (selectedIndex > count - 1)
                {
                    selectedIndex = count - 1;
                }
                if (count <= visibleRows)
                {
                    topIndex = 0;
                }
                else
                {
                    topIndex = java.lang.Math.min(selectedIndex, count - visibleRows);
                }
            }
        }
        else
        {
            int gameAction = canvas.getGameAction(keyCode);
            switch (gameAction)
            {
                case Canvas.LEFT:
                    // LEFT hides one more leading character while the rest is still wider than the
                    // text area; RIGHT shows one back.
                    selectedItemText = (String) items.elementAt(selectedIndex);
                    selectedItemText = selectedItemText.substring(textOffset, selectedItemText.length());

                    if (UiTheme.getFont().stringWidth(selectedItemText) > listArea.width - 9 - 16)
                    {
                        textOffset++;
                    }
                    break;

                case Canvas.RIGHT:
                    if (textOffset > 0)
                    {
                        textOffset--;
                    }
                    if (textOffset < 0)
                    {
                        textOffset = 0;
                    }
                    break;

                case Canvas.FIRE:
                    textOffset = 0;
                    activateItem();
                    break;

                case Canvas.UP:
                    textOffset = 0;
                    // UP from the first item wraps to the last; otherwise it scrolls one row when
                    // the selection moves above the screen.
                    if (selectedIndex > 0)
                    {
                        selectedIndex--;

                        if (selectedIndex < topIndex)
                        {
                            topIndex--;
                        }
                    }
                    else
                    {
                        int count = items.size();

                        if (count > 0)
                        {
                            selectedIndex = count - 1;
                            if (count <= visibleRows)
                            {
                                topIndex = 0;
                            }
                            else
                            {
                                topIndex = (selectedIndex + 1) - visibleRows;
                            }

                        }
                    }
                    break;

                case Canvas.DOWN:
                    textOffset = 0;
                    int count = items.size();

                    // DOWN from the last item wraps to the first; otherwise it scrolls one row
                    // when the selection moves below the screen.
                    if (selectedIndex < count - 1)
                    {
                        selectedIndex++;

                        if (selectedIndex > topIndex + visibleRows - 1)
                        {
                            topIndex++;
                        }
                    }
                    else
                    {
                        selectedIndex = topIndex = 0;
                    }
                    break;

            }
        }
        // Kept in step so the next press on a different row resets textOffset.
        lastSelected = selectedIndex;
        canvas.repaintAll();
    }
}
