/*
 * Keeps a saved list of download tasks, shows it as a selectable list, and runs the downloads one
 * at a time over HTTP. The tasks live in a static Vector, newest first and capped at 50, which is
 * stored under one settings key. The static ItemList draws that Vector. startNextDownload moves
 * the oldest waiting task to downloading, opens its file and sends the first request through
 * FetchQueue. onResult writes each response body to the task's stream and, while the task is still
 * running, startDownload sends the next byte range, so the chunks chain until the task completes
 * or fails. Key events, side-menu commands and the rename and details dialogs all act on the
 * selected task, and run keeps polling for waiting tasks.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One instance is the download screen and also receives the result callbacks for its own requests,
 * so screen state and transfer state share the fields below.
 */
public final class DownloadManagerScreen extends BrowserScreen
    implements ResultListener, Runnable, CommandListener {

  /**
   * Owner menu, passed to the clipboard menu when pasting into the rename box.
   */
  private final BrowserMenu browserMenu;
  /**
   * Task that the last key or menu action targeted; handleEvent and most commands refresh it from
   * the selection, and finishTask and retryTask act on it.
   */
  public DownloadFile currentTask;

  /**
   * Most recent request sent; onResult and the catch block compare request ids against it so they
   * can tell the active request from older ones, and cancelRequest cancels it.
   */
  private HttpRequest currentRequest = null;
  /**
   * Task whose response bytes are being written; only one task is in status 1 at a time because
   * startNextDownload starts nothing while one exists.
   */
  private DownloadFile loadingTask = null;
  /**
   * Static so currentStatus and getTaskList work without an instance; it is replaced whenever the
   * list is rebuilt, and attach must run before painting or layout.
   */
  private static ItemList taskQueue = null;
  /**
   * Source of request ids; each new request increments it and uses the decimal string, so the
   * third request gets id "3".
   */
  private static int requestSeq = 0;

  private BrowserTabCanvas screenManager;
  private final Command copyUrlCommand = new Command(
      LanguageSettings.translate("otj_copy_url"),
      1, 1);
  private final Command renamePasteCommand = new Command(
      LanguageSettings.translate("qtj_mi_paste"),
      1, 1);
  private final Command renameOkCommand = new Command(
      LanguageSettings.translate("qtj_game_ok"),
      1, 1);
  private final Command dialogBackCommand = new Command(
      LanguageSettings.translate("qtj_game_back"),
      2, 1);
  /**
   * Newest task at index 0; null until ensureLoaded runs, after which it holds at most 50 entries.
   */
  public static Vector tasks = null; // 任务列表
  private TextBox renameBox;
  /**
   * Five status icons, cleared by dispose and created again by loadIcons on resume or first load.
   */
  public static Image[] icons;

  /**
   * The list itself is created later in attach, so only the owner, the tab canvas and the starting
   * bounds are set here.
   */
  public DownloadManagerScreen(BrowserMenu owner, String title, BrowserTabCanvas screen) {
    super(title, owner);

    browserMenu = owner;
    screenManager = screen;
    bounds = new Rect(screen.bounds);
  }

  /**
   * Idle means the tab canvas's changed flag is clear; setBusy is what sets it.
   */
  public final boolean isIdle() {
    if (!((BrowserTabCanvas) super.list).changed) {
      return true;
    }

    return false;
  }

  /**
   * Background is filled with palette colour 0 before the task list paints over it.
   */
  public final void paintContent(Graphics graphics) {
    graphics.setColor(UiTheme.palette[0]);
    graphics.fillRect(0, 0, bounds.width, bounds.height);
    taskQueue.paint(graphics);
  }

  /**
   * Plain key presses reuse the command path with code -1.
   */
  public final void onKeyPressed(int keyCode) {
    onKeyCommand(keyCode, -1);
  }

  /**
   * The list takes the same rectangle and recomputes its layout, so this needs the list created in
   * attach.
   */
  public final void onLayout(int left, int top, int width, int height) {
    bounds.setBounds(left, top, width, height);
    taskQueue.setBounds(bounds);
    taskQueue.refreshLayout();
  }

  /**
   * Dispatches menu and key command ids; ids not listed, and id 144 when its conditions fail, go
   * to the base screen.
   */
  public final void onKeyCommand(int id, int code) {
    switch (id) {
      case 144:
        // The task menu opens only with no side panel showing, the canvas not busy, a selected
        // task whose status is neither -1 nor -2, and a non-empty list; if any check fails,
        // control falls through to default.
        if (super.list.sidePanel == null && !((BrowserTabCanvas) this.list).changed
            && currentStatus() != -2 && currentStatus() != -1
            && taskQueue.size() > 0) {
          currentTask = (DownloadFile) taskQueue.getSelected();
          this.showTaskMenu();
          return;
        }
      default:
        super.onKeyCommand(id, code);
        return;
      case 171:
        // Id 171 is used by both the Open and Pause menu items; the list decides what to do with
        // the selected task.
        BrowserMenu.countEvent("DM_open");
        taskQueue.notifyAction();
        return;
      case 172:
        // currentStatus returns -1 when nothing is selected, so this check also skips the delete
        // prompt on an empty list.
        if (currentStatus() != -2 && currentStatus() != -1) {
          currentTask = (DownloadFile) taskQueue.getSelected();
          Panel current = canvas.getPanel();
          if (((current instanceof BaseScreen))) {
            ((BaseScreen) current).alertPanel = new ScrollableListPanel(canvas,
                LanguageSettings
                    .translate("otj_download_manager_delete_info"),
                6, BrowserMenu.deleteDownloadDialogId,
                true,
                LanguageSettings
                    .translate("otj_download_manager_task_delete_tip"));
          }
        }

        return;
      // The selection is stored in currentTask first, because retryTask works on currentTask
      // rather than on the list selection.
      case 173:// 重新下载
        currentTask = (DownloadFile) taskQueue.getSelected();
        Panel current = canvas.getPanel();
        if (((current instanceof BaseScreen))) {
          ((BaseScreen) current).alertPanel = new ScrollableListPanel(
              canvas,
              LanguageSettings
                  .translate("otj_download_manager_download_again"),
              1, BrowserMenu.redownloadDialogId, true);
        }
        return;
      case 174:
        this.showDesDialog((DownloadFile) taskQueue.getSelected());
        return;
      case 181:
        restartTask();// 继续下载
        return;
      case 183:
        return;
      case 184:
        return;
      case 185:
        return;
      case 186:
        return;
      case 188:
        this.showRenameDialog((DownloadFile) taskQueue.getSelected());
        return;
      case 191:
        canvas.updateScreenStack();
        return;
      // Toggles between ends: from any row other than the first the selection jumps to the first
      // row, and from the first row it jumps to the last.
      case 212:
        if (taskQueue.getSelectedRow() != 0) {
          taskQueue.selectFirst();
        } else {
          taskQueue.selectLast();
        }
        return;
    }
  }

  /**
   * Loads the saved tasks only the first time, builds a fresh list and registers this screen with
   * FetchQueue under listener key 3 before the base attach runs.
   */
  public final void attach(SelectableList parent) {
    ensureLoaded();
    taskQueue = new ItemList(this);
    // The list starts at the screen's top edge and spans its full width and height.
    Rect listBounds = new Rect(0, bounds.top, bounds.width, bounds.height);

    this.taskQueue.setBounds(listBounds);
    FetchQueue.getInstance().addListener((byte) 3, this);
    super.attach(parent);
    SessionStore.getInstance().setActive(false);
    this.browserPage.setNeedsRefresh(true);
  }

  /**
   * Events of type 260 and above go to the list only when they fall inside its height plus the
   * gap, with y shifted into list coordinates; they are consumed either way. Other events go
   * through processKey and then the base screen. Afterwards the selected task becomes currentTask
   * and, if it is complete, its local path is shown.
   */
  public final boolean handleEvent(InputEvent event) {
    int offsetY = event.y - bounds.top;
    if (event.getType() >= 260) {
      if (event.y < taskQueue.totalHeight + Layout.listGap) {
        event.y = offsetY;
        taskQueue.handleInput(event);
      }
      return true;
    }

    boolean handled = processKey(event);
    boolean result = handled ? true : super.handleEvent(event);

    currentTask = (DownloadFile) taskQueue.getSelected();
    if (currentTask != null && currentTask.status == 3) {
      String localPath = currentTask.rootUrl.substring("file:///".length());
      String message = LanguageSettings
          .translate("qtj_download_local_url")
          + ":"
          + "\n"
          + localPath;
      screenManager.showMessage(message, true);
    }

    return result;
  }

  /**
   * Handles key-down events of type 257 only. The clear key deletes the selected task when idle,
   * or passes id 53 to the tab canvas when busy. Other keys are mapped through UiTheme, trying
   * event.x first and event.y if x has no mapping.
   */
  private boolean processKey(InputEvent event) {
    if (event.getType() != 257) {
      return false;
    }

    if (canvas.matchClearKey(event.x)) {
      if (!((BrowserTabCanvas) this.list).changed && taskQueue.size() > 0) {
        // Reuses the delete path, so the same confirmation dialog appears.
        onKeyCommand(172, -1);
        return true;
      }
      if (((BrowserTabCanvas) this.list).changed) {
        this.list.onKeyCommand(53, -1);
        return true;
      }
    }

    // mapKeyCode returns -1 for an unmapped code, which is why the y code is tried next.
    int value = UiTheme.mapKeyCode(event.x);
    if (value == -1) {
      value = UiTheme.mapKeyCode(event.y);
    }
    // Mapped values 2 and 10 are swallowed. Values 19 and 21 reach the base screen while busy, and
    // the others decide whether focus stays in the list.
    switch (value) {
      case 2:
      case 10:
        return true;
      case 19:
      case 21:
        if (((BrowserTabCanvas) this.list).changed) {
          return false;
        }
        break;
      case 22:
        // At the first row, or on an empty list, this key pins row 0, marks the canvas busy and
        // closes the menu instead of moving inside the list.
        if (taskQueue.size() == 0 || taskQueue.getSelectedRow() == 0) {
          taskQueue.select(0);
          this.setBusy(true);
          hideMenu();
          return true;
        }
        if (((BrowserTabCanvas) this.list).changed) {
          return false;
        }
        break;
      case 20:
      case 23:
      case 25:
        if (((taskQueue.size() != 0))
            && (taskQueue.getSelectedRow() > 0)) {
          if (((BrowserTabCanvas) this.list).changed) {
            return false;
          }
          break;
        }
        // Same handling for these keys at the top: with five tasks and row 0 selected, row 0 stays
        // selected, setBusy runs and the event is consumed.
        taskQueue.select(0);
        this.setBusy(true);
        hideMenu();
        return true;
    }

    // Re-mapped from event.x alone, so a menu key reported only in event.y does not open
    // the menu.
    value = UiTheme.mapKeyCode(event.x);
    if (value == 144) {
      if (this.list.sidePanel == null && isIdle()) {
        onKeyCommand(144, -1);
        return true;
      }
      return false;
    }

    // All remaining keys, including arrows while idle, move the selection inside the list.
    return taskQueue.handleKey(event);
  }

  /**
   * Callbacks such as onResult call this while another screen may be showing; the check leaves
   * that screen's menu alone.
   */
  public final void hideMenu() {
    if ((((BrowserTabCanvas) super.list).getCurrent() == this)) {
      super.hideMenu();
    }
  }

  /**
   * add a new download task
   *
   * @param task
   *          DownloadFile
   */
  public final void addTask(DownloadFile task) {
    // At 50 tasks the oldest entry, at the end, is dropped before the new one goes to the front,
    // so the size never exceeds 50.
    if (DownloadManagerScreen.tasks.size() == 50) {
      DownloadManagerScreen.tasks.removeElementAt(DownloadManagerScreen.tasks.size() - 1);
    }

    DownloadManagerScreen.tasks.insertElementAt(task, 0);
    DownloadManagerScreen.saveTasks();
    ItemList.showFirstGroup = true;
    // Row 0 is selected so the new task is visible. startNextDownload starts it only when nothing
    // is running and it is the oldest waiting task.
    taskQueue.setItems(DownloadManagerScreen.tasks);
    taskQueue.select(0);
    this.startNextDownload();
  }

  /**
   * Full means 50 or more tasks; 49 gives false.
   */
  public static boolean isTaskListFull() {
    boolean full = true;
    if (DownloadManagerScreen.tasks.size() < 50) {
      full = false;
    }

    return full;
  }

  /**
   * Sends the next chunk for a task whose file is already open, and does nothing once the task is
   * complete. Tasks above 300 KB are fetched in inclusive ranges of up to 307201 bytes. For a
   * 1,000,000-byte file at 0 bytes the range is "bytes=0-307200"; at 921,600 bytes the end would
   * pass the total, so the range becomes "bytes=921600-999999". Smaller files get no range header.
   */
  private void startDownload(DownloadFile task) {
    if (task.isComplete()) {
      return;
    }

    HttpRequest httpRequest = new HttpRequest(
        56, task.url, null);
    if (task.totalBytes > 300 * 1024) {
      String attribute;
      if (task.downloadBytes + 300 * 1024 < task.totalBytes) {
        attribute = "bytes=" + task.downloadBytes + "-"
            + (task.downloadBytes + 300 * 1024);
      } else {
        attribute = "bytes=" + task.downloadBytes + "-"
            + (task.totalBytes - 1);
      }

      httpRequest.putHeader("range", attribute);
    }

    httpRequest.method = task.requestMethod;
    httpRequest.ready = true;
    httpRequest.queuePosition = 1;
    DownloadManagerScreen.requestSeq++;
    // onResult uses this id to ignore responses that belong to a replaced request.
    httpRequest.requestId = DownloadManagerScreen.requestSeq + "";
    httpRequest
        .putHeader("Accept",
            "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
    // A blank or whitespace-only referer is not sent.
    if (task.referer != null && !task.referer.trim().equals("")) {
      httpRequest.putHeader("Referer", task.referer);
    }

    // Both fields are set before sending, so a response arriving at once finds the matching
    // request and task.
    this.currentRequest = httpRequest;
    this.loadingTask = task;
    FetchQueue.getInstance().sendRequest(httpRequest);
  }

  /**
   * Starts a new transfer only when no task is downloading. The oldest waiting task becomes status
   * 1, and any other task still held in loadingTask has its stream closed. The task list is saved
   * on every call, even when nothing starts.
   */
  public final void startNextDownload() {
    if (DownloadManagerScreen.findTaskByStatus(1) == null) {
      DownloadFile task = DownloadManagerScreen.findTaskByStatus(0);
      if (task != null) {
        task.status = 1;
        if ((this.loadingTask != task) && (this.loadingTask != null)) {
          this.loadingTask.close();
        }

        HttpRequest httpRequest = new HttpRequest(
            56, task.url, null);
        // Resumable tasks above 300 KB use the same chunk ranges as startDownload. Smaller ones
        // with partial data ask for the rest in one open range: 40,000 of 100,000 bytes gives
        // "bytes=40000-". Non-resumable tasks start from byte 0 with no range.
        if (task.resumable) {
          if (task.totalBytes > 300 * 1024) {
            String attribute;
            if (task.downloadBytes + 300 * 1024 < task.totalBytes) {
              attribute = "bytes=" + task.downloadBytes + "-"
                  + (task.downloadBytes + 300 * 1024);
            } else {
              attribute = "bytes=" + task.downloadBytes + "-"
                  + (task.totalBytes - 1);
            }

            httpRequest.putHeader("range", attribute);
          } else if (task.downloadBytes > 0) {
            httpRequest.putHeader("range", "bytes=" + task.downloadBytes + "-");
          }
        }

        httpRequest.method = task.requestMethod;
        httpRequest.ready = true;
        httpRequest.queuePosition = 1;
        DownloadManagerScreen.requestSeq++;
        httpRequest.requestId = DownloadManagerScreen.requestSeq + "";
        httpRequest.putHeader("Content-Length", "0");
        httpRequest
            .putHeader("Accept",
                "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
        if (task.referer != null && !task.referer.trim().equals("")) {
          httpRequest.putHeader("Referer", task.referer);
        }

        this.currentRequest = httpRequest;
        this.loadingTask = task;
        // A pauseCount of 0 opens a new output file; any other value reuses the existing partial
        // file so new bytes are appended.
        if (task.pauseCount == 0) {
          task.open(null);
        } else {
          task.copyExisting();
        }

        FetchQueue.getInstance().sendRequest(httpRequest);
      }
    }

    DownloadManagerScreen.saveTasks();
  }

  /**
   * Scans from the end of the Vector, so the oldest matching task wins and queued tasks start in
   * arrival order; statuses -1 and -2 never match, and an empty list gives null.
   */
  private static DownloadFile findTaskByStatus(int status) {
    int index = DownloadManagerScreen.tasks.size() - 1;
    DownloadFile task;
    while (index >= 0) {
      task = (DownloadFile) DownloadManagerScreen.tasks.elementAt(index);
      if ((task.status != -1) && (task.status != -2)
          && (task.status == status)) {
        return task;
      }

      --index;
    }

    return null;
  }

  /**
   * Removes the selected task. When result is true, a running transfer is first switched to paused
   * and its request cancelled, the stream is closed unless the task is complete, and the file is
   * deleted. A waiting task is then started if none is running, and the list is rebuilt at the old
   * row.
   */
  public final void finishTask(boolean result) {
    boolean wasLast = false;
    if (result) {
      if (this.currentTask.status == 1) {// 正在下载
        this.currentTask.status = 2;// 转到暂停状态
        this.cancelRequest();
      }

      if (this.currentTask.status != 3) {
        this.currentTask.close();
      }

      FileManager.deletePath(
          this.currentTask.fileName,
          this.currentTask.rootUrl);
    }

    // Checked before removal because removing the row changes which row is last: with four tasks
    // and row 3 selected, row 2 is selected afterwards.
    if (this.taskQueue.isLast()) {
      wasLast = true;
    }

    this.taskQueue.removeSelected();
    DownloadManagerScreen.saveTasks();
    if (wasLast) {
      this.taskQueue.select(this.taskQueue.size() - 1);
    }

    if (DownloadManagerScreen.findTaskByStatus(1) == null) {
      this.startNextDownload();
    }

    this.rebuildList(2, this.taskQueue.getSelectedRow());
    this.hideMenu();
  }

  /**
   * Marks the tab canvas as changed, so isIdle turns false, and switches it to mode 3.
   */
  private void setBusy(boolean busy) {
    ((BrowserTabCanvas) super.list).changed = true;
    ((BrowserTabCanvas) super.list).setMode(3);
  }

  /**
   * Returns -1 with no selection, so callers cannot tell an empty selection from a task whose
   * status is -1.
   */
  public static int currentStatus() {
    if (taskQueue.getSelected() != null) {
      return ((DownloadFile) taskQueue.getSelected()).status;
    }

    return -1;
  }

  /**
   * Complete or failed tasks lose their file and byte count, so they download from scratch; paused
   * tasks keep their progress. The task then waits and starts once nothing else is running.
   */
  public final void retryTask() {
    DownloadFile task = this.currentTask;
    if ((task.status == 3)
        || (task.status == 4)) {
      FileManager.deletePath(task.fileName, task.rootUrl);
      task.downloadBytes = 0;
    }

    task.status = 0;
    this.startNextDownload();
    this.rebuildList(1, 0);
  }

  /**
   * Only the latest request is cancelled; earlier chunk requests are not tracked.
   */
  public final void cancelRequest() {
    if (this.currentRequest != null) {
      this.currentRequest.cancel();
    }
  }

  /**
   * Drops the icon images and the canvas message; resume loads the icons again.
   */
  public final void dispose() {
    if (DownloadManagerScreen.icons != null) {
      for (int i = 0; i < DownloadManagerScreen.icons.length; i++) {
        DownloadManagerScreen.icons[i] = null;
      }
      DownloadManagerScreen.icons = null;
    }
    screenManager.message = null;
  }

  public final void resume() {
    loadIcons();
    SessionStore.getInstance().setActive(false);
  }

  /**
   * Puts the selected task back to waiting. It starts now only if no other task is downloading;
   * otherwise the run loop or a later finish picks it up.
   */
  public final void restartTask() {
    DownloadFile task = (DownloadFile) taskQueue.getSelected();
    if (task != null) {
      task.status = 0;
      this.startNextDownload();
    }
  }

  /**
   * Below 50 tasks a new one can always be added. At the cap, addTask would drop the oldest task,
   * so adding is refused while that task is waiting, downloading or paused. With 50 tasks, a last
   * task in status 3 gives true and one in status 2 gives false.
   */
  public static boolean canAddTask() {
    boolean canAdd = true;
    if (DownloadManagerScreen.tasks.size() >= 50) {
      DownloadFile oldest = (DownloadFile) DownloadManagerScreen.tasks.lastElement();
      if ((oldest.status == 2)
          || (oldest.status == 1)
          || (oldest.status == 0)) {
        canAdd = false;
      }
    }

    return canAdd;
  }

  /**
   * Handles the rename box and details form commands: OK renames the selected task, Back closes
   * the dialog, Copy URL copies the task address, and Paste opens the clipboard menu.
   */
  @Override
  public final void commandAction(Command command, Displayable displayable) {
    if (command.equals(renameOkCommand)) {

      DownloadFile task = (DownloadFile) taskQueue.getSelected();
      String newName = renameBox.getString();
      // A trimmed name equal to the current one closes the dialog without touching the file.
      if (newName.trim().equals(task.fileName)) {
        canvas.updateScreenStack();
        return;
      }
      // A blank name and other invalid names get separate error messages, and the dialog closes in
      // both cases.
      boolean valid = FileManager.isValidName(newName.trim());
      if (!valid) {
        if (newName.trim().equals("")) {
          list.alertPanel = new ScrollableListPanel(canvas,
              LanguageSettings.translate("otj_download_filename_invaild"),
              1,
              BrowserMenu.alertTypeError,
              true);
        } else {
          list.alertPanel = new ScrollableListPanel(
              canvas,
              LanguageSettings
                  .translate("otj_download_filename_error"),
              1,
              BrowserMenu.alertTypeError, true);
        }
        canvas.updateScreenStack();
        return;
      }
      boolean result = FileManager.renamePath(task.fileName,
          task.rootUrl, renameBox.getString().trim());
      if (result) {

        // Tasks are matched by the old file name, so only the first task with that name takes the
        // new name, and its suffix is cleared.
        for (int i = 0; i < tasks.size(); i++) {
          DownloadFile entry = (DownloadFile) tasks
              .elementAt(i);
          if (entry.fileName.equals(task.fileName)) {
            entry.fileName = renameBox.getString().trim();
            entry.suffix = "";
            tasks.setElementAt(entry, i);
            break;
          }
        }
        saveTasks();
        ItemList.showSecondGroup = true;
        // The list is rebuilt from the changed Vector so the new name is drawn.
        taskQueue = new ItemList(this);
        Rect listBounds = new Rect(0, Layout.listGap, bounds.width,
            bounds.height);

        taskQueue.setBounds(listBounds);
        taskQueue.requestRepaint();
      } else {
        list.alertPanel = new ScrollableListPanel(
            canvas,
            LanguageSettings
                .translate("otj_download_rename_error"),
            1,
            BrowserMenu.alertTypeError, true);
      }
      canvas.updateScreenStack();
      return;
    }
    if (command.equals(dialogBackCommand)) {
      canvas.updateScreenStack();
      return;
    }
    if (command.equals(copyUrlCommand)) {
      DownloadFile task = (DownloadFile) taskQueue.getSelected();
      // The task URL is added to the clipboard menu, and a success flag is shown before the dialog
      // closes.
      ClipboardMenu.getInstance().addItem(task.url);
      setFlag(LanguageSettings.translate("qtj_copy_success"), false);
      canvas.updateScreenStack();

    } else if (command.equals(renamePasteCommand)) {
      // The clipboard menu opens only when it holds something to paste.
      if (ClipboardMenu.getInstance().hasItems()) {
        ClipboardMenu.getInstance()
            .show(renameBox, browserMenu);
      }
    }

  }

  /**
   * Builds the side menu for the selected task: Open for complete tasks, Pause for waiting or
   * downloading ones, Continue otherwise, then Delete and Download again. The menu is placed next
   * to the selected row.
   */
  private void showTaskMenu() {
    list.sidePanel = new MenuPanel(canvas);
    int selected = taskQueue.getSelectedRow();
    int mode = 8;
    int status = currentStatus();
    if (status == 3) {
      DownloadFile task = (DownloadFile) taskQueue.getSelected();
      // 未知文件类型不能打开
      if (ByteUtil.getFileType(task.fileName) == -1) {
        mode = 2;
      }
      list.sidePanel.addItem(new MenuItem(
          LanguageSettings.translate("qtj_mi_open"), 171, this, mode));
    } else if (status != 1 && status != 0) {
      // Continue gets mode 0 for paused or failed tasks and keeps mode 8 otherwise.
      if (status == 2 || status == 4) {
        mode = 0;
      }
      list.sidePanel.addItem(new MenuItem(
          LanguageSettings.translate("otj_download_manager_download_continue"),
          181, this, mode));
    } else {
      list.sidePanel.addItem(new MenuItem(
          LanguageSettings.translate("qtj_download_pause"), 171, this, 0));
    }
    // Every status that reaches this menu is 0 or above, so Delete gets mode 0.
    if (status >= 0) {
      mode = 0;
    }
    list.sidePanel.addItem(new MenuItem(
        LanguageSettings.translate("qtj_mi_del"), 172, this, mode));
    int againMode = 2;
    // Download again gets mode 0 only for complete or failed tasks.
    if (status == 3 || status == 4) {
      againMode = 0;
    }
    list.sidePanel.addItem(new MenuItem(
        LanguageSettings.translate("otj_download_manager_again"), 173, this,
        againMode));
    if (list.sidePanel.getItemCount() > 0) {
      list.sidePanel.layout();
      // The menu is right-aligned 20 pixels from the screen edge. With itemHeight 30, first
      // visible index 2 and row 5 selected, y is listGap + 90.
      int x = canvas.getWidth() - list.sidePanel.getWidth() - 20;
      int y = Layout.listGap
          + (selected - taskQueue.getFirstIndex()) * taskQueue.itemHeight;
      if (selected == 0) {
        y += taskQueue.itemHeight / 2;
      }
      // 菜单不超出屏幕底部
      if (y + list.sidePanel.getHeight() > canvas.getBounds().height
          - Layout.bottomMargin) {
        y = canvas.getBounds().height - Layout.bottomMargin
            - list.sidePanel.getHeight();
      }
      list.sidePanel.setPosition(x, y);
      canvas.repaintAll();
    }
  }

  /**
   * The text box allows 100 characters beyond the current name, so a 12-character name gives 112,
   * and a null name gives 100.
   */
  private void showRenameDialog(DownloadFile task) {
    int maxLength = 100;
    if (task.fileName != null) {
      maxLength += task.fileName.length();
    }
    renameBox = null;
    renameBox = new TextBox(
        LanguageSettings
            .translate("otj_download_manager_task_rename"),
        task.fileName, maxLength, TextField.ANY);
    renameBox.addCommand(renameOkCommand);
    renameBox.addCommand(dialogBackCommand);
    renameBox.addCommand(renamePasteCommand);
    renameBox.setCommandListener(this);
    canvas.showDisplayable(renameBox);

  }

  /**
   * Shows a read-only details form. The state line reads complete only for status 3 and uses the
   * continue text for every other status.
   */
  private void showDesDialog(DownloadFile task) {

    Form form = new Form(LanguageSettings.translate("otj_download_manager_des"));
    String line = LanguageSettings.translate("qtj_download_filename")
        + task.fileName;
    form.append(line);
    line = LanguageSettings.translate("qtj_download_file_url") + ":"
        + task.url;
    form.append(line);

    line = LanguageSettings.translate("qtj_download_local_url") + ":"
        + task.rootUrl;
    form.append(line);
    String conditionState = LanguageSettings
        .translate("qtj_download_file_state_continue");
    if (task.status == 3) {
      conditionState = LanguageSettings
          .translate("qtj_download_file_state_complete");
    }
    line = LanguageSettings.translate("qtj_download_file_state") + ":"
        + conditionState;
    form.append(line);

    line = LanguageSettings.translate("qtj_download_total_size") + ":"
        + task.totalBytes + " B";
    form.append(line);

    // Downloaded size is capped at the total, so 1200 bytes received of 1000 is shown as 1000.
    line = LanguageSettings.translate("qtj_download_downloaded_size")
        + ":"
        + (task.totalBytes < task.downloadBytes ? task.totalBytes
            : task.downloadBytes) + " B";
    form.append(line);

    // This line is the same for every task whatever its resumable flag.
    line = LanguageSettings.translate("qtj_download_supprort_last_download")
        + LanguageSettings
            .translate("qtj_download_supprort_server_support");
    form.append(line);

    form.addCommand(dialogBackCommand);
    form.addCommand(copyUrlCommand);
    form.setCommandListener(this);
    canvas.showDisplayable(form);
  }

  public static ItemList getTaskList() {
    return DownloadManagerScreen.taskQueue;
  }

  /**
   * Replaces the list with a fresh one. Type 2 selects the given row; types 0 and 1, and any other
   * value, select row 0.
   */
  private void rebuildList(int type, int value) {
    this.taskQueue = new ItemList(this);
    Rect listBounds = new Rect(0, Layout.listGap, this.bounds.width,
        this.bounds.height);

    this.taskQueue.setBounds(listBounds);
    int selected = 0;
    if (type == 0) {
      selected = 0;
    } else {
      if (type == 1) {
        selected = 0;
      } else {
        if (type == 2) {
          selected = value;
        }
      }
    }

    this.taskQueue.select(selected);
    this.taskQueue.requestRepaint();
  }

  /**
   * Handles one response body. Only a response matching currentRequest, with a loadingTask set, is
   * written. An unknown total is taken from Content-Length. On a first run the total after the
   * slash in Content-Range replaces it: "bytes 0-307200/1000000" gives 1000000. The body is then
   * appended and the task is checked for completion, failure or the next chunk.
   */
  @Override
  public final void onResult(HttpRequest request) {
    try {

      request.readAll();
      byte[] responseData = request.response;
      if (responseData != null && responseData.length != 0) {
        if (this.currentRequest != null && this.currentRequest.requestId
            .equals(request.requestId)
            && (this.loadingTask != null)) {
          if (this.loadingTask.totalBytes == 0) {
            String length = this.currentRequest
                .getHeader("Content-Length");
            // A missing or non-numeric Content-Length leaves totalBytes unchanged.
            try {
              this.loadingTask.totalBytes = Integer.parseInt(length);
            } catch (Exception e) {
            }
          }

          String contentLength = this.currentRequest
              .getHeader("Content-Length");
          String contentRange = request
              .getHeader("Content-Range");
          if (contentLength != null && !contentLength.trim().equals("")) {
            // Only tasks with pauseCount 0 take their total from this response; resumed tasks keep
            // the total they already had.
            if (this.loadingTask.pauseCount == 0) {
              if (contentRange != null) {
                int slash = contentRange.indexOf("/");
                if (slash > 0) {
                  contentLength = contentRange.substring(slash + 1);
                }
              }

              try {
                this.loadingTask.totalBytes = Integer.parseInt(contentLength);
              } catch (Exception e) {
              }
            }
          }

          if ((responseData.length > 0)
              && (this.loadingTask.status == 1)) {
            DownloadFile task = this.loadingTask;
            try {
              if (task.outputStream == null) {
                throw new IOException("dos == null,can't write");
              }
              task.outputStream.write(responseData, 0, responseData.length);
              task.downloadBytes += responseData.length;
            } catch (Exception e) {
              // A missing stream or a failed write marks the task failed instead of throwing, and
              // the failure is handled below.
              task.status = 4;
            }
            this.hideMenu();
          }

          if (this.loadingTask.isComplete()) {
            this.loadingTask.close();
            this.loadingTask.status = 3;
            BrowserMenu.countEvent("download_success");
            this.rebuildList(0, 0);
          }

          // A failed task has its stream closed and its request cancelled, and the next waiting
          // task is started.
          if (this.loadingTask.status == 4) {
            this.loadingTask.close();
            this.currentRequest.cancel();
            this.startNextDownload();
            // loadingTask is now the next task, which the checks below must not finish or resend.
            return;
          }

          // With no known total and request.complete false, the bytes received so far are taken as
          // the whole file and the task is marked complete.
          if ((!request.complete)
              && (this.loadingTask.totalBytes == 0)) {
            this.loadingTask.close();
            this.loadingTask.totalBytes = this.loadingTask.downloadBytes;
            this.loadingTask.status = 3;
            BrowserMenu.countEvent("download_success");
            this.startNextDownload();
            this.rebuildList(0, 0);
          }

          // While the task is neither complete, paused nor failed, the next range request is sent,
          // which keeps the chunks chaining.
          if (!request.complete) {
            if ((this.loadingTask.status != 3)
                && (this.loadingTask.status != 2)
                && (this.loadingTask.status != 4)) {
              this.startDownload(this.loadingTask);
              return;
            }
          }
        }

        return;
      }

      // An empty body still sends the next range request when the same checks pass.
      if (!request.complete
          && this.loadingTask.status != 3
          && this.loadingTask.status != 2
          && this.loadingTask.status != 4
          && request.requestId == this.currentRequest.requestId) {
        this.startDownload(this.loadingTask);
      }

      return;
    } catch (Exception ex) {
      // A response of the running task that cannot be handled fails the task, as a failed write
      // does, so that the next task can start.
      if (this.loadingTask != null && this.loadingTask.status == 1 && this.currentRequest != null
          && this.currentRequest.requestId.equals(request.requestId)) {
        this.loadingTask.status = 4;
        this.loadingTask.close();
        this.startNextDownload();
      }
      return;
    }
  }

  /**
   * A text result before all bytes arrive triggers up to three retries; retryCount is not reset
   * here, so the fourth such result fails the task. That failure records "statusCode=baseUrl" in
   * recent history and starts the next task. When the received bytes equal the total, nothing
   * happens.
   */
  @Override
  public final void onResultText(int code, HttpRequest request, String message) {
    if (this.loadingTask.downloadBytes != this.loadingTask.totalBytes) {
      if (this.loadingTask.retryCount < 3) {
        this.loadingTask.retryCount++;
        this.startDownload(this.loadingTask);
        return;
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append(request.statusCode).append("=").append(request.baseUrl);
      String entry = buffer.toString();
      BrowserMenu.recentHistory.addObject(entry);
      BrowserMenu.saveRecentHistory();
      this.loadingTask.status = 4;
      this.loadingTask.close();
      this.startNextDownload();
      this.hideMenu();
    }
  }

  /**
   * Only code 6009 is handled. The task is marked not resumable and the request is sent again,
   * reusing the previous request's header table without its range entry, so the whole file is
   * requested. The task and its open stream are kept.
   */
  @Override
  public final void onResultList(int code, HttpRequest request, Vector items) {
    if (code != 6009) {
      return;
    }

    this.loadingTask.resumable = false;
    HttpRequest httpRequest = new HttpRequest(
        56, this.loadingTask.url, null);
    Hashtable headers = request.headers;
    headers.remove("range");
    if (headers == null) {
      httpRequest.headers.clear();
    } else {
      httpRequest.headers = headers;
    }
    httpRequest.method = this.loadingTask.requestMethod;
    httpRequest.ready = true;
    httpRequest.queuePosition = 1;
    DownloadManagerScreen.requestSeq++;
    httpRequest.requestId = DownloadManagerScreen.requestSeq + "";
    httpRequest
        .putHeader("Accept",
            "application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
    this.currentRequest = httpRequest;
    FetchQueue.getInstance().sendRequest(httpRequest);
  }

  /**
   * Record layout: int count, then per task an int record length followed by fileName, url,
   * downloadBytes, totalBytes, status, pauseCount and rootUrl, each string length-prefixed. The
   * record length is used to skip to the next record, so trailing fields added later stay
   * readable.
   */
  private static void loadTasks(byte[] data) {
    int offset = 0;
    // The leading count decides how many records are read.
    int count = FormParser.readInt(data, offset);
    offset += 4;
    int index;
    for (index = 0; index < count; ++index) {
      DownloadFile task = new DownloadFile();
      int recordLength = FormParser.readInt(data, offset);
      offset += 4;
      // pos walks the fields while offset stays at the start of the record until the skip below.
      int pos = offset;
      int length = FormParser.readInt(data, pos);
      pos += 4;
      task.fileName = DownloadFile.readString(pos, length, data);
      pos += length;
      length = FormParser.readInt(data, pos);
      pos += 4;
      task.url = DownloadFile.readString(pos, length, data);
      pos += length;
      // Each integer field takes four bytes.
      task.downloadBytes = FormParser.readInt(data, pos);
      pos += 4;
      task.totalBytes = FormParser.readInt(data, pos);
      pos += 4;
      task.status = FormParser.readInt(data, pos);
      pos += 4;
      task.pauseCount = FormParser.readInt(data, pos);
      pos += 4;
      length = FormParser.readInt(data, pos);
      pos += 4;
      task.rootUrl = DownloadFile.readString(pos, length, data);
      // 按记录长度跳到下一条
      offset += recordLength;
      // resumable, referer and request method are not stored, so loaded tasks keep the defaults
      // the DownloadFile constructor gives them.
      DownloadManagerScreen.tasks.addElement(task);
    }
  }

  /**
   * Writes the count, then one length-prefixed record per task, skipping statuses -1 and -2, under
   * the same key ensureLoaded reads. Any exception is swallowed, which leaves the previous saved
   * data in place.
   */
  public static void saveTasks() {
    try {
      if (DownloadManagerScreen.tasks == null) {
        return;
      }
      DataBuffer out = new DataBuffer(
          (byte) 1);
      out.addBytes(ByteUtil
          .intToBytes(DownloadManagerScreen.tasks.size()), 0, 4);

      int index;
      for (index = 0; index < DownloadManagerScreen.tasks.size(); ++index) {
        DownloadFile task = (DownloadFile) DownloadManagerScreen.tasks
            .elementAt(index);
        if (((task.status != -1) && (task.status != -2))) {
          DataBuffer record = new DataBuffer(
              (byte) 1);
          DownloadFile.writeString(task.fileName, record);
          DownloadFile.writeString(task.url, record);
          DownloadFile.writeInt(task.downloadBytes, record);
          DownloadFile.writeInt(task.totalBytes, record);
          // 下载中或等待中的任务保存为暂停状态
          if (task.status == 1
              || task.status == 0) {
            DownloadFile.writeInt(2, record);
          } else {
            DownloadFile.writeInt(task.status, record);
          }

          DownloadFile.writeInt(task.pauseCount, record);
          DownloadFile.writeString(task.rootUrl, record);
          byte[] bytes = record.toByteArray();
          out.addBytes(ByteUtil.intToBytes(bytes.length), 0, 4);
          out.addBytes(bytes, 0, bytes.length);
        }
      }

      byte[] data = out.toByteArray();
      SettingsStore.getInstance().putBytes(65558, data);
    } catch (Exception ex) {
    }
  }

  /**
   * Loads the list first if needed, then compares URLs exactly; any stored task, whatever its
   * status, counts.
   */
  public static boolean hasTask(String url) {
    DownloadManagerScreen.ensureLoaded();
    for (int i = 0; i < DownloadManagerScreen.tasks.size(); i++) {
      String taskUrl = ((DownloadFile) DownloadManagerScreen.tasks.elementAt(i)).url;
      if (url.equals(taskUrl)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Loads five 16x16 frames from qb_download.png, using the alternate variant when theme mode is
   * 1. A null frame falls back to /image.png when that loaded. An exception leaves that slot null
   * and the loop goes on. Nothing happens while icons already exist.
   */
  private static void loadIcons() {
    Image fallback = null;
    try {
      fallback = Image.createImage("/image.png");
    } catch (Exception ex) {
    }

    if (DownloadManagerScreen.icons == null) {
      boolean alternate = false;
      if (UiTheme.getCurrentMode() == 1) {
        alternate = true;
      }

      DownloadManagerScreen.icons = new Image[5];
      int i = 0;
      for (; i < 5; i++) {
        try {
          DownloadManagerScreen.icons[i] = BrowserConfig.loadIcon(
              "qb_download.png", i, alternate ? 1 : 0, 16, 16, true);
          if (DownloadManagerScreen.icons[i] != null) {
            continue;
          }

          if (fallback == null) {
            continue;
          }

          DownloadManagerScreen.icons[i] = fallback;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Loads the tasks and icons only once; a missing settings entry gives an empty list.
   */
  private static void ensureLoaded() {
    if (DownloadManagerScreen.tasks == null) {
      DownloadManagerScreen.tasks = new Vector();
      byte[] data = SettingsStore.getInstance().getBytes(65558);
      if (data != null) {
        DownloadManagerScreen.loadTasks(data);
      }

      DownloadManagerScreen.loadIcons();
    }
  }

  /**
   * Polls every two seconds for ever. While a task is downloading startNextDownload starts
   * nothing, so each pass mostly saves the list and picks up waiting tasks once the running one
   * ends.
   */
  public final void run() {
    while (true) {
      this.startNextDownload();

      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
}
