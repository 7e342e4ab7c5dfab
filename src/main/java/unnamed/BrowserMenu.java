/*
 * Runs the browser's user interface. startup sizes memory-dependent limits, shows splash screens,
 * builds pageStack with the start page at index 0, and restores saved tabs from the session store.
 * shutdownSave writes those tabs back in the same record layout and flushes every store. Both
 * commandAction overloads dispatch commands from the LCDUI screens built here (search, press-link
 * prompt, call, SMS, skins, update prompts) by comparing the incoming command with the command
 * fields. Those fields are recreated by refreshCommands. Static counters and recent history are
 * kept in memory and saved to the stats store on every change.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Serves as the command listener of every form, list, text box and alert it builds, so each
 * screen's commands come back to one of the two commandAction methods.
 */
public final class BrowserMenu implements CommandListener, ItemCommandListener {
  /**
   * Taken from the NetSyncController singleton during startup; the update prompts read its
   * mandatory flag and updateUrl.
   */
  public NetSyncController syncController;
  private Command backCommand;
  private Command pasteCommand;
  private Command agreementCommand;
  private Command callCommand;
  private Command sendCommand;
  private Command pasteItemCommand;
  private Command okAlertCommand;
  private Command detailsCommand;
  public static final int alertTypeError;
  public static final int alertTypeInfo;
  public static final int alertTypeWarning;
  /**
   * Set to 2004 by showPressLinkAlert; commandAction only acts on the press-link OK command while
   * it holds that value.
   */
  private int pendingAlertType;
  private Command okPressLinkCommand;
  private Command cancelCommand;
  /**
   * URL handed to the platform when the press-link prompt is confirmed.
   */
  private String pendingUrl;
  /**
   * Kept after the search form closes, so the next showSearchForm pre-fills the last keyword.
   */
  private TextField searchField;
  private Command searchBackCommand;
  private Command searchCommand;
  private Command clearCommand;
  private Command copyCommand;
  private Command pasteSearchCommand;
  public static final int deleteDownloadDialogId;
  public static final int downloadLimitDialogId;
  private ChoiceGroup engineChoice;
  private Command systemBrowserOkCommand;
  private Command systemBrowserCancelCommand;
  /**
   * Read from session record 1 at startup and written back to it at shutdown; when false, tabs are
   * neither saved nor restored unless forceSave is set.
   */
  public static boolean restoreTabs;
  private List skinList;
  private Command useSkinCommand;
  private Command saveCommand;
  private Command deleteSkinCommand;
  /**
   * Fetch queue built in startup and passed to the NetSyncController when that controller is first
   * created.
   */
  public FetchQueue imageCache;
  /**
   * Created lazily by openDownloadManager, with its thread started once; the same instance is
   * reinserted into the tab stack later.
   */
  private DownloadManagerScreen downloadManager;
  /**
   * Monitor on which startup blocks while the first-run splash screen is shown; releaseLock wakes
   * it.
   */
  private final Object lock;
  public static final int updateCheckDialogId;
  public static final int optionalUpdateDialogId;
  public static final int mandatoryUpdateDialogId;
  public static final int tabLimitDialogId;
  public static final int languageChangeDialogId;
  public static final int facebookLogoutDialogId;
  private TextBox phoneBox;
  private TextField messageField;
  private TextField phoneField;
  /**
   * Brightness steps used by cycleBrightness; the last entry is also the level used in reverse
   * (night) mode.
   */
  public final byte[] brightnessLevels;
  /**
   * True while brightness is in reverse mode; persisted as -1 under setting 65541 by
   * applyBrightness.
   */
  public boolean reverseCycle;
  public static boolean startupDone;
  public GameCanvas display;
  /**
   * Tab stack whose index 0 is always the start page; the other tabs are pages or the download
   * manager.
   */
  public BrowserTabCanvas pageStack;
  public int state;
  /**
   * When true, shutdownSave saves tabs even if restoreTabs is false.
   */
  public boolean forceSave;
  /**
   * Page id of the tab most recently loaded by openUrl, returned by loadUrlOrNull.
   */
  private String lastPageId;
  public static int fileStatus;
  /**
   * Event name mapped to an Integer count; saveCounters writes the whole table on every change.
   */
  private static Hashtable statsCounters;
  /**
   * Recent entries; saveRecentHistory keeps only the newest five and loadRecentHistory appends to
   * it.
   */
  public static DataBuffer recentHistory;
  public static final int errorDialogId;
  public static final int dialogIdE;
  public static final int dialogIdF;
  public static final int dialogIdG;
  public static final int overwriteDialogId;
  public static final int permissionErrorDialogId;
  public static final int redownloadDialogId;
  public static final int dialogIdK;
  public static final int dialogIdL;
  public static final int dialogIdM;
  public static final int dialogIdN;
  public static final int dialogIdO;

  /**
   * Index into the engine name and URL lists, persisted under setting 524318 by setEngine.
   */
  private int selectedEngine;

  static {
    // dialog ids come from a shared counter; the calls without assignment reserve ids
    alertTypeError = ScrollableListPanel.nextId();
    alertTypeInfo = ScrollableListPanel.nextId();
    alertTypeWarning = ScrollableListPanel.nextId();
    errorDialogId = ScrollableListPanel.nextId();
    dialogIdE = ScrollableListPanel.nextId();
    dialogIdF = ScrollableListPanel.nextId();
    dialogIdG = ScrollableListPanel.nextId();
    overwriteDialogId = ScrollableListPanel.nextId();
    permissionErrorDialogId = ScrollableListPanel.nextId();
    redownloadDialogId = ScrollableListPanel.nextId();
    ScrollableListPanel.nextId();
    dialogIdK = ScrollableListPanel.nextId();
    dialogIdL = ScrollableListPanel.nextId();
    dialogIdM = ScrollableListPanel.nextId();
    ScrollableListPanel.nextId();
    dialogIdN = ScrollableListPanel.nextId();
    dialogIdO = ScrollableListPanel.nextId();
    deleteDownloadDialogId = ScrollableListPanel.nextId();
    downloadLimitDialogId = ScrollableListPanel.nextId();
    // Tabs are saved and restored by default until a session record says otherwise.
    restoreTabs = true;
    updateCheckDialogId = ScrollableListPanel.nextId();
    optionalUpdateDialogId = ScrollableListPanel.nextId();
    mandatoryUpdateDialogId = ScrollableListPanel.nextId();
    tabLimitDialogId = ScrollableListPanel.nextId();
    languageChangeDialogId = ScrollableListPanel.nextId();
    facebookLogoutDialogId = ScrollableListPanel.nextId();
    startupDone = false;
    fileStatus = -1;
    statsCounters = new Hashtable();
    recentHistory = new DataBuffer();
  }

  /**
   * Builds each command with a label translated for the current language; refreshCommands repeats
   * this after a language change.
   */
  public BrowserMenu(GameCanvas display) {
    this.backCommand = new Command(LanguageSettings.translate("qtj_game_back"), Command.BACK, 1);
    this.pasteCommand = new Command(LanguageSettings.translate("qtj_mi_paste"), Command.SCREEN, 3);
    this.agreementCommand = new Command(LanguageSettings.translate("qtj_about_view_agreement"), Command.SCREEN, 1);
    this.callCommand = new Command(LanguageSettings.translate("qtj_make_call"), Command.OK, 1);
    this.sendCommand = new Command(LanguageSettings.translate("qtj_send_message"), Command.OK, 1);
    this.pasteItemCommand = new Command(LanguageSettings.translate("qtj_mi_paste"), Command.SCREEN, 3);
    this.okAlertCommand = new Command(LanguageSettings.translate("qtj_game_ok"), Command.OK, 1);
    this.detailsCommand = new Command(LanguageSettings.translate("qtj_more_details"), Command.SCREEN, 1);
    this.pendingAlertType = 0;
    this.okPressLinkCommand = new Command(LanguageSettings.translate("qtj_game_ok"), Command.SCREEN, 1);
    this.cancelCommand = new Command(LanguageSettings.translate("qtj_game_cancel"), Command.CANCEL, 1);
    this.pendingUrl = "";
    this.selectedEngine = 0;
    this.searchBackCommand = new Command(LanguageSettings.translate("qtj_game_back"), Command.BACK, 1);
    this.searchCommand = new Command(LanguageSettings.translate("qtj_mi_search"), Command.SCREEN, 1);
    this.clearCommand = new Command(LanguageSettings.translate("qtj_browser_clear_input"), Command.SCREEN, 2);
    this.copyCommand = new Command(LanguageSettings.translate("qtj_mi_copy"), Command.SCREEN, 3);
    this.pasteSearchCommand = new Command(LanguageSettings.translate("qtj_mi_paste"), Command.SCREEN, 4);
    this.systemBrowserOkCommand = new Command(LanguageSettings.translate("qtj_game_ok"), Command.OK, 1);
    this.systemBrowserCancelCommand = new Command(LanguageSettings.translate("qtj_game_cancel"), Command.CANCEL, 1);
    this.useSkinCommand = new Command(LanguageSettings.translate("qtj_mi_use"), Command.SCREEN, 0);
    this.saveCommand = new Command(LanguageSettings.translate("qtj_save"), Command.OK, 0);
    this.deleteSkinCommand = new Command(LanguageSettings.translate("qtj_mi_del"), Command.SCREEN, 0);
    new Command(LanguageSettings.translate("qtj_mi_open"), Command.OK, 0);
    this.downloadManager = null;
    this.lock = new Object();
    // Ascending order matters: cycleBrightness steps downward through the indexes and wraps at
    // both ends.
    this.brightnessLevels = new byte[] {2, 4, 8, 10};
    this.reverseCycle = false;
    this.state = 0;
    this.forceSave = false;
    this.lastPageId = null;
    this.display = display;
  }

  /**
   * Recreates every command so new labels take effect on screens built afterward. It needs
   * pageStack, because it retitles the start page at index 0, so it must not run before startup
   * has built the stack.
   */
  public final void refreshCommands() {
    this.backCommand = new Command(LanguageSettings.translate("qtj_game_back"), Command.BACK, 1);
    this.pasteCommand = new Command(LanguageSettings.translate("qtj_mi_paste"), Command.SCREEN, 3);
    this.agreementCommand = new Command(LanguageSettings.translate("qtj_about_view_agreement"), Command.SCREEN, 1);
    this.callCommand = new Command(LanguageSettings.translate("qtj_make_call"), Command.OK, 1);
    this.sendCommand = new Command(LanguageSettings.translate("qtj_send_message"), Command.OK, 1);
    this.pasteItemCommand = new Command(LanguageSettings.translate("qtj_mi_paste"), Command.SCREEN, 3);
    this.okAlertCommand = new Command(LanguageSettings.translate("qtj_game_ok"), Command.OK, 1);
    this.detailsCommand = new Command(LanguageSettings.translate("qtj_more_details"), Command.SCREEN, 1);
    this.okPressLinkCommand = new Command(LanguageSettings.translate("qtj_game_ok"), Command.SCREEN, 1);
    this.cancelCommand = new Command(LanguageSettings.translate("qtj_game_cancel"), Command.CANCEL, 1);
    this.searchBackCommand = new Command(LanguageSettings.translate("qtj_game_back"), Command.BACK, 1);
    this.searchCommand = new Command(LanguageSettings.translate("qtj_mi_search"), Command.SCREEN, 1);
    this.clearCommand = new Command(LanguageSettings.translate("qtj_browser_clear_input"), Command.SCREEN, 2);
    this.copyCommand = new Command(LanguageSettings.translate("qtj_mi_copy"), Command.SCREEN, 3);
    this.pasteSearchCommand = new Command(LanguageSettings.translate("qtj_mi_paste"), Command.SCREEN, 4);
    this.systemBrowserOkCommand = new Command(LanguageSettings.translate("qtj_game_ok"), Command.OK, 1);
    this.systemBrowserCancelCommand = new Command(LanguageSettings.translate("qtj_game_cancel"), Command.CANCEL, 1);
    this.useSkinCommand = new Command(LanguageSettings.translate("qtj_mi_use"), Command.SCREEN, 0);
    this.saveCommand = new Command(LanguageSettings.translate("qtj_save"), Command.OK, 0);
    this.deleteSkinCommand = new Command(LanguageSettings.translate("qtj_mi_del"), Command.SCREEN, 0);
    new Command(LanguageSettings.translate("qtj_mi_open"), Command.OK, 0);
    if (this.downloadManager != null) {
      this.downloadManager.setTitle(LanguageSettings.translate("qtj_download_manage"));
    }
    this.pageStack.getItem(0).setTitle(LanguageSettings.translate("qtj_browser_start_page"));
  }

  /**
   * Writes one tab as three length-prefixed blocks: saved state, raw content, then the router
   * session. A block that is absent is written as length -1 with no bytes. For example, 10 bytes
   * of state and no content give 4+10 bytes, then 4 bytes holding -1, then 4+n session bytes.
   */
  public final byte[] serializeTab(int index) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);

    try {
      BrowserScreen tab = this.pageStack.getItem(index);

      byte[] session;
      // Page errors are swallowed here so that the session block is still appended; the output may
      // then hold only part of the page blocks.
      try {
        byte[] state;
        if ((state = tab.browserPage.saveState(false)) != null) {
          out.writeInt(state.length);
          out.write(state);
        } else {
          out.writeInt(-1);
        }

        byte[] content;
        if ((content = tab.browserPage.getRawContent()) != null) {
          out.writeInt(content.length);
          out.write(content);
        } else {
          out.writeInt(-1);
        }
      } catch (Exception e) {
      }

      session = Router.getSession().serialize(false);
      out.writeInt(session.length);
      out.write(session);
      out.flush();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Returns whatever was written before any failure, which may be an empty array.
    return buffer.toByteArray();
  }

  /**
   * Boots the whole browser in order: display, splash, configuration, limits, router, tab stack,
   * theme, restored tabs, home page, then the tab stack as the visible panel. Any exception is
   * swallowed, leaving startupDone false.
   */
  public final void startup() {
    try {
      System.currentTimeMillis();
      this.display.start();
      this.display.showPanel(new SplashScreen(this, 0), false);
      // Waits for the display to be ready before its bounds and key mappings are read below.
      this.display.waitForReady();
      BrowserConfig.initConfig();
      // Memory is measured in KB. At 1000 KB, for example, largeMemory is set (over 900) and
      // maxTabs becomes 4 (at least 700 but under 1024).
      long totalKb = Runtime.getRuntime().totalMemory() / 1024L;
      if (BrowserConfig.featureEnabled || totalKb > 900L) {
        Layout.largeMemory = true;
      } else {
        Layout.largeMemory = false;
        // On small heaps the chunk size is reduced and a single worker is used; the worker count
        // then sizes the fetch queue below.
        AppConfig.chunkSize = 1024;
        AppConfig.workerCount = 1;
      }

      if (BrowserConfig.featureEnabled) {
        AppConfig.maxTabs = 21;
      } else if (totalKb >= 2048L) {
        AppConfig.maxTabs = 16;
      } else if (totalKb >= 1536L) {
        AppConfig.maxTabs = 11;
      } else if (totalKb >= 1024L) {
        AppConfig.maxTabs = 7;
      } else if (totalKb >= 700L) {
        AppConfig.maxTabs = 4;
      } else {
        AppConfig.maxTabs = 3;
      }

      BrowserConfig.displayWidth = this.display.getBounds().width;
      BrowserConfig.displayHeight = this.display.getBounds().height;
      switch (BrowserConfig.getPlatformType()) {
        case 1:
          UiTheme.setYOffset(-1);
          break;
        case 2:
          UiTheme.setYOffset(1);
          break;
        case 3:
          UiTheme.setYOffset(0);
      }

      // When both soft-key codes -6 and -7 report FIRE, they are used as the left and right key
      // codes.
      if (this.display.getGameAction(-6) == Canvas.FIRE && this.display.getGameAction(-7) == Canvas.FIRE) {
        GameCanvas.leftKeyCode = -6;
        GameCanvas.rightKeyCode = -7;
      }

      FetchQueue queue = this.imageCache = FetchQueue.initialize(AppConfig.workerCount, 10);
      BrowserConfig.setAppInfo(BrowserConfig.buildAppInfo(this.display.getBounds().width, this.display.getBounds().height, UiTheme.mediumPlainFont.getHeight()));
      // When setting 65539 reads 0, the splash screen in mode 2 is shown and this thread blocks
      // until releaseLock is called.
      if (SettingsStore.getInstance().getInt(65539) == 0) {
        this.display.showPanel(new SplashScreen(this, 2), false);
        synchronized (this.lock) {
          try {
            this.lock.wait();
          } catch (InterruptedException e) {
          }
        }
      }

      Router.start();
      ResourceLoader.load();

      // Failures while building the tab stack are swallowed so that the theme and brightness setup
      // below still runs.
      try {
        loadSettings();
        this.selectedEngine = SettingsStore.getInstance().getInt(524318);
        this.pageStack = new BrowserTabCanvas(this.display);
        // Fullscreen uses mode 1; otherwise mode 2. Later code leaves mode 1 untouched when it
        // switches to mode 3.
        if (BrowserConfig.fullscreen) {
          this.pageStack.fullscreen = true;
          this.pageStack.mode = 1;
        } else {
          this.pageStack.mode = 2;
        }

        this.pageStack.controller = this;
        BrowserPage.browserMenu = this;
        // The controller is shared across calls; one is created only when none exists yet.
        if (NetSyncController.instance == null) {
          NetSyncController.instance = new NetSyncController(this.display, queue, this);
        }
        this.syncController = NetSyncController.instance;
        // Must follow the assignment of pageStack, because initSettings ticks the stack.
        this.initSettings();
        BrowserScreen startPage = new BrowserScreen(LanguageSettings.translate("qtj_browser_start_page"), this);
        // The stack is empty here, so the start page lands at index 0, which the rest of the class
        // relies on.
        this.pageStack.insertScreen(startPage, this.pageStack.getCount());
        startPage.browserPage.setNeedsRefresh(true);
        this.pageStack.changed = false;
        this.pageStack.setCurrent(0);
      } catch (Exception e) {
      }

      UiTheme.setMode(SettingsStore.getInstance().getInt(65538));
      // A stored -1 marks reverse mode, which applyBrightness writes; 1 is treated the same. Both
      // map to the top level, 10, with reverseCycle set.
      BrowserConfig.brightnessLevel = (byte) SettingsStore.getInstance().getInt(65541);
      if (BrowserConfig.brightnessLevel == -1 || BrowserConfig.brightnessLevel == 1) {
        BrowserConfig.brightnessLevel = this.brightnessLevels[this.brightnessLevels.length - 1];
        this.reverseCycle = true;
      }

      // A stored level of 0 is replaced with the top level, 10.
      if (BrowserConfig.brightnessLevel == 0) {
        BrowserConfig.brightnessLevel = 10;
      }

      applyTheme(BrowserConfig.brightnessLevel);

      try {
        // session records: 1 restore flag, 2 tab count, 3 current tab, then state and content per tab, then the session
        int recordIndex = 1;
        byte[] record = SettingsStore.session().getBytes(1);
        recordIndex++;
        // With a missing or empty record 1, nothing is restored and restoreTabs keeps its default.
        if (record != null && record.length > 0) {
          restoreTabs = record[0] == 1;
          byte[] countRecord = SettingsStore.session().getBytes(2);
          recordIndex++;
          byte[] currentRecord = SettingsStore.session().getBytes(3);
          recordIndex++;
          if (restoreTabs && countRecord != null && currentRecord != null) {
            // Count and current index are stored as single signed bytes, so values above 127 read
            // back as negative. The writer in shutdownSave never stores more tabs than
            // AppConfig.maxTabs.
            int count = countRecord[0];
            int current = currentRecord[0];

            // Two records are read for every counted tab, even one that is skipped, so recordIndex
            // stays in step with the layout written by shutdownSave.
            for (int tab = 0; tab < count; ++tab) {
              try {
                byte[] state = SettingsStore.session().getBytes(recordIndex++);
                byte[] content;
                // A tab with empty content is skipped; its state and content records are still
                // consumed.
                if ((content = SettingsStore.session().getBytes(recordIndex++)) != null && content.length > 0) {
                  BrowserScreen restored = new BrowserScreen(LanguageSettings.translate("qtj_browser_about_blank"), this);
                  this.pageStack.insertScreen(restored, this.pageStack.getCount());
                  // An empty state record means no saved state, so null is passed instead.
                  restored.browserPage.restoreState(content, state != null && state.length == 0 ? null : state);
                }
              } catch (Exception e) {
              }
            }

            // The session record directly follows the last tab's two records.
            if ((record = SettingsStore.session().getBytes(recordIndex)) != null) {
              Router.restoreSession(record);
            }

            // Index 0 is the start page, which is already current, so the stack is only switched
            // when a restored tab was current.
            if (current != 0) {
              this.pageStack.setCurrent(current);
              this.pageStack.changed = true;
              Router.getTheme().setEnabled(false);
              // Mode 3 is applied except in fullscreen mode 1.
              if (1 != this.pageStack.mode) {
                this.pageStack.mode = 3;
              }
            }
          }
        }
      } catch (Exception e) {
      } finally {
        // The session store is flushed even when restoring fails part-way.
        SettingsStore.session().flush();
      }

      // Null data makes loadHomePage fall back to the configured page data.
      loadHomePage(null);
      this.syncController.openMainPage();
      // The browser is the bottom of the screen stack: the screens opened from it return to it.
      this.display.showPanel(this.pageStack, true);
      startupDone = true;
    } catch (Exception e) {
    }

  }

  /**
   * Wakes startup from its wait on lock. notifyAll only wakes threads already waiting, so it
   * affects startup only once startup has reached that wait.
   */
  public final void releaseLock() {
    synchronized (this.lock) {
      this.lock.notifyAll();
    }
  }

  /**
   * Saves the session in the layout startup reads. Record 1 holds the restore flag. When saving,
   * record 2 holds the tab count, record 3 the current index, then state and content for each tab,
   * then the router session. Every store is then flushed and the counters updated.
   */
  public final void shutdownSave() {
    try {
      Router.stop();
    } catch (Exception e) {
    }

    // Download tasks are saved before any tab is removed below.
    DownloadManagerScreen.saveTasks();
    if (this.display != null) {
      this.display.stop();
    }

    try {
      SettingsStore store = SettingsStore.session();
      int recordIndex = 1;
      // The restore flag is always written, even when no tabs follow.
      store.putBytes(recordIndex++, new byte[] {(byte) (restoreTabs ? 1 : 0)});
      if (this.forceSave || restoreTabs) {
        int tabCount = this.pageStack.getCount();
        int current = this.pageStack.getCurrentIndex();
        // Index 0 is the start page, which is never saved, so the count of saved tabs starts one
        // lower than the stack count.
        int savedCount = tabCount - 1;
        if (tabCount > 1) {
          if (this.pageStack.getCurrent() instanceof DownloadManagerScreen) {
            // When the download manager is current, the start page becomes the current tab after
            // restore.
            current = 0;
          }

          for (int tab = 1; tab < tabCount; ++tab) {
            BrowserScreen browser;
            // Removes the download manager and any tab without content, shifting current down when
            // it lay after the removed tab. With tabs [start, A, DM, B] and current 3, DM is
            // removed, current becomes 2, tabCount 3 and savedCount 2.
            if ((browser = this.pageStack.getItem(tab)) instanceof DownloadManagerScreen || browser.browserPage == null || browser.browserPage.getRawContent() == null) {
              this.pageStack.removeAt(tab);
              if (current > tab) {
                --current;
              }

              --tabCount;
              --savedCount;
              // The next tab has moved into this index, so it is checked next.
              --tab;
            }
          }
        }

        if (savedCount > 0) {
          // Count and current index are each stored as a single byte.
          store.putBytes(recordIndex++, new byte[] {(byte) savedCount});
          store.putBytes(recordIndex++, new byte[] {(byte) current});

          for (int tab = 1; tab < tabCount; ++tab) {
            if (this.pageStack.getItem(tab) instanceof BrowserScreen) {
              try {
                BrowserScreen browser;
                byte[] state = (browser = this.pageStack.getItem(tab)).browserPage.saveState(true);
                // Both records are always written (empty when absent), as startup reads two per
                // tab.
                store.putBytes(recordIndex++, state != null ? state : new byte[0]);

                byte[] content = browser.browserPage.getRawContent();
                store.putBytes(recordIndex++, content != null ? content : new byte[0]);
              } catch (Exception e) {
              }
            }
          }

          // The session record is written after the last tab's pair, matching where startup reads
          // it.
          store.putBytes(recordIndex, Router.getSession().serialize(true));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Error e) {
      e.printStackTrace();
    }

    // The stores are flushed after the router has been stopped and moved to state 2.
    Router.setState(2);
    SettingsStore.stats().flush();
    SettingsStore.getInstance().flush();
    SettingsStore.cache().flush();
    SettingsStore.history().flush();
    SettingsStore.cookies().flush();
    SettingsStore.bookmarks().flush();
    SettingsStore.session().flush();

    // The three homepage counters are written unless setting 524361 holds 1. Each is 1 when its
    // flag is set and 0 otherwise.
    if (1 != SettingsStore.getInstance().getInt(524361)) {
      if (BrowserConfig.flagRequested) {
        setCounter("homepage_done1", 1);
      } else {
        setCounter("homepage_done1", 0);
      }

      if (BrowserConfig.flagAborted) {
        setCounter("homepage_done2", 1);
      } else {
        setCounter("homepage_done2", 0);
      }

      if (BrowserConfig.flagRetry) {
        setCounter("homepage_done3", 1);
      } else {
        setCounter("homepage_done3", 0);
      }
    }

    // This counter is inverted: 0 when flagPending is set and 1 otherwise.
    if (BrowserConfig.flagPending) {
      setCounter("Facebook_connect", 0);
    } else {
      setCounter("Facebook_connect", 1);
    }

  }

  /**
   * Builds the search form from a keyword field and an exclusive list of engines. Language 11 uses
   * engine list "12"; every other language uses "11".
   */
  public final void showSearchForm() {
    String listKey;
    switch (LanguageSettings.language) {
      case 11:
        listKey = "12";
        break;
      default:
        listKey = "11";
    }

    String[] names;
    this.engineChoice = new ChoiceGroup("", Choice.EXCLUSIVE, names = BrowserConfig.getNames(listKey), null);
    // A stored engine index beyond the list length keeps the choice group's default selection.
    if (this.selectedEngine < names.length) {
      this.engineChoice.setSelectedIndex(this.selectedEngine, true);
    }

    String keyword = "";
    if (this.searchField != null) {
      keyword = this.searchField.getString();
    }

    Form form;
    (form = new Form(LanguageSettings.translate("qtj_mi_search"))).append(this.searchField = new TextField(LanguageSettings.translate("qtj_browser_input_keyword"), keyword, 30, TextField.ANY));
    form.append(this.engineChoice);
    form.addCommand(this.searchBackCommand);
    form.addCommand(this.searchCommand);
    form.addCommand(this.copyCommand);
    // Paste is offered only while the clipboard has items; the copy command adds it later.
    if (ClipboardMenu.getInstance().hasItems()) {
      form.addCommand(this.pasteSearchCommand);
    }

    form.addCommand(this.clearCommand);
    form.setCommandListener(this);
    this.display.showScreen(form, true);
  }

  /**
   * Asks whether to open url outside the browser. The OK branch of commandAction reads
   * pendingAlertType and pendingUrl, both set here.
   */
  public final void showPressLinkAlert(String url) {
    Form form;
    (form = new Form(LanguageSettings.translate("qtj_browser_notify"))).addCommand(this.okPressLinkCommand);
    form.addCommand(this.cancelCommand);
    form.append(LanguageSettings.translate("qtj_browser_press_a_link_ask"));
    form.setCommandListener(this);
    this.pendingAlertType = 2004;
    this.display.showScreen(form, true);
    this.pendingUrl = url;
  }

  /**
   * Always opens in the foreground; the background argument is not passed on. Returns the new
   * tab's page id, or null when the tab limit stopped it.
   */
  public final String loadUrlOrNull(String url, boolean background) {
    return this.openUrl(url, false) ? this.lastPageId : null;
  }

  /**
   * Inserts a blank tab right after the current one and loads the URL into it. When the stack
   * already holds AppConfig.maxTabs tabs, it shows a limit dialog and returns false instead.
   */
  public final boolean openUrl(String url, boolean background) {
    boolean opened;
    if (this.pageStack.getCount() >= AppConfig.maxTabs) {
      this.pageStack.alertPanel = new ScrollableListPanel(this.display, LanguageSettings.translate("qtj_browser_open_max_url"), 3, tabLimitDialogId, true);
      opened = false;
    } else {
      BrowserScreen blank = new BrowserScreen(LanguageSettings.translate("qtj_browser_about_blank"), this);
      // The new tab goes directly after the current tab, shifting later tabs up by one.
      int position = this.pageStack.current + 1;
      this.pageStack.insertScreen(blank, position);
      // In the background case the current tab is unchanged, so the new tab is found again at
      // current + 1 below.
      if (!background) {
        this.pageStack.setCurrent(position);
        this.pageStack.getCurrent().browserPage.firstLoad = true;
        if (1 != this.pageStack.mode) {
          this.pageStack.setMode(3);
        }
      }

      opened = true;
    }

    if (!opened) {
      return false;
    } else {
      BrowserScreen target = this.pageStack.getCurrent();
      if (background) {
        target = this.pageStack.getItem(this.pageStack.current + 1);
      }

      url = UrlUtil.withScheme(url, "http://");
      target.browserPage.loadUrl(url);
      this.lastPageId = target.browserPage.pageId;
      return true;
    }
  }

  /**
   * Handles item commands. Paste opens the clipboard for the text field it was invoked on; the SMS
   * form's paste always targets messageField.
   */
  public final void commandAction(Command command, Item item) {
    if (command.equals(this.pasteCommand)) {
      if (item instanceof TextField) {
        ClipboardMenu.getInstance().show(item, this);
      }
    } else if (command.equals(this.pasteItemCommand) && item instanceof TextField) {
      ClipboardMenu.getInstance().show(this.messageField, this);
    }

  }

  /**
   * Dispatches on which command field was activated. Cancel and back are shared by several
   * screens, so they simply return to the previous screen; each other command belongs to one
   * screen built by this class.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command.equals(this.cancelCommand)) {
      this.display.updateScreenStack();
      // Clearing alertPanel also removes any in-page dialog the cancelled screen overlaid.
      this.pageStack.alertPanel = null;
      this.display.repaintAll();
    } else if (command.equals(this.okPressLinkCommand)) {
      // Only a pending type of 2004 is acted on; any other value ignores the OK.
      switch (this.pendingAlertType) {
        case 2004:
          try {
            // platformRequest returns true when the MIDlet must exit before the request is
            // handled; on platform type 1 the browser then exits after saving.
            if (this.display.getMidlet().platformRequest(this.pendingUrl) && BrowserConfig.getPlatformType() == 1) {
              this.exitBrowser();
            }

            this.display.updateScreenStack();
            this.display.repaintAll();
          } catch (ConnectionNotFoundException e) {
          }
      }
    } else if (command.equals(this.pasteCommand)) {
      if (displayable instanceof TextBox) {
        ClipboardMenu.getInstance().show(displayable, this);
      }
    } else if (command.equals(this.searchBackCommand)) {
      // Leaving the search form keeps the chosen engine even without a search.
      this.setEngine(this.engineChoice.getSelectedIndex());
      this.display.updateScreenStack();
    } else {
      String text;
      if (command.equals(this.searchCommand)) {
        if (this.searchField != null) {
          // An empty keyword shows an alert and leaves the form open.
          if ((text = this.searchField.getString()) == null || text.length() <= 0) {
            Alert alert = new Alert(LanguageSettings.translate("qtj_mi_error"), LanguageSettings.translate("qtj_browser_null_input"), null, AlertType.INFO);
            this.display.showAlert(alert);
            return;
          }

          // The engine is stored before searchEngine runs, because searchEngine indexes the URL
          // list with selectedEngine.
          this.setEngine(this.engineChoice.getSelectedIndex());
          this.display.updateScreenStack();
          this.searchEngine(text);
        }
      } else if (command.equals(this.clearCommand)) {
        if (this.searchField != null) {
          this.searchField.setString("");
        }
      } else if (command.equals(this.copyCommand)) {
        if (this.searchField != null) {
          if ((text = this.searchField.getString()) != null && text.length() > 0) {
            ClipboardMenu.getInstance().addItem(text);
          }

          // After a copy, paste is offered even if the clipboard was empty when the form opened.
          displayable.addCommand(this.pasteSearchCommand);
        }
      } else if (command.equals(this.pasteSearchCommand)) {
        if (this.searchField != null) {
          ClipboardMenu.getInstance().show(this.searchField, this);
        }
      } else if (command.equals(this.backCommand)) {
        this.display.updateScreenStack();
      } else {
        if (command.equals(this.agreementCommand)) {
          this.openUrl(BrowserConfig.getAgreementUrl(), false);
          this.display.updateScreenStack();
          return;
        }

        // Cancelling a mandatory update exits the browser; an optional one just closes the prompt.
        if (command == this.systemBrowserCancelCommand) {
          if (this.syncController.mandatory) {
            this.exitBrowser();
            return;
          }

          this.display.updateScreenStack();
        } else if (command == this.systemBrowserOkCommand) {
          if ((text = this.syncController.updateUrl) == null) {
            this.display.updateScreenStack();
            return;
          }

          try {
            if (text.indexOf("://") < 0) {
              text = "http://" + text;
            }

            text = UrlUtil.normalize(text, true);
            this.display.getMidlet().platformRequest(text);
            this.exitBrowser();
          } catch (ConnectionNotFoundException e) {
          }
        } else {
          if (command.equals(this.useSkinCommand)) {
            this.setSkin(this.skinList.getSelectedIndex());
            this.display.updateScreenStack();
            // The skin change is also logged as action 18.
            Layout.logAction((byte) 18, 1);
            return;
          }

          if (command.equals(this.callCommand)) {
            try {
              // The call box is closed before the number is checked, so an empty number only shows
              // a two-second toast.
              this.display.updateScreenStack();
              if ((text = this.phoneBox.getString()) == null || text.length() <= 0) {
                Layout.showToast(LanguageSettings.translate("qtj_number_call_failed"), 2000L);
                return;
              }

              // The number is passed to the platform as a tel: URI.
              text = "tel:" + text;
              this.display.getMidlet().platformRequest(text);
              return;
            } catch (ConnectionNotFoundException e) {
              return;
            }
          }

          if (command.equals(this.sendCommand)) {
            this.display.updateScreenStack();
            // The SMS is sent on a new thread so the UI is not blocked.
            this.sendSmsAsync(this.phoneField.getString(), this.messageField.getString(), this);
            return;
          }

          if (command.equals(this.saveCommand)) {
            PageLoader loader = PageLoader.getInstance();

            // the inputs of this form are not kept, so these reads are made on null
            if (((TextField) null).getString() != null) {
              try {
                short pageCount = Short.parseShort(((TextField) null).getString());
                Vector pageIds = new Vector(2);
                if (pageCount <= 0) {
                  pageCount = 5;
                }

                if (((ChoiceGroup) null).isSelected(0)) {
                  pageIds.addElement(new Integer(101));
                }

                if (((ChoiceGroup) null).isSelected(1)) {
                  pageIds.addElement(new Integer(102));
                }

                loader.setPageIds(pageIds, pageCount);
              } catch (Exception e) {
              }
            }

            this.display.updateScreenStack();
            return;
          }

          if (command.equals(this.deleteSkinCommand)) {
            int selected;
            // Indexes 0 and 1 are the built-in standard and night skins added first by
            // refreshSkinList, so they cannot be deleted.
            if ((selected = this.skinList.getSelectedIndex()) < 2) {
              this.display.showAlert(new Alert(LanguageSettings.translate("qtj_mi_alert_title"), LanguageSettings.translate("qtj_delete_default_skin_alert"), null, AlertType.INFO));
              return;
            }

            if (selected != UiTheme.getCurrentMode()) {
              text = LanguageSettings.translate("qtj_delete_skin_alert");
            } else {
              text = LanguageSettings.translate("qtj_delete_skin_inuse_alert");
            }

            Alert alert;
            (alert = new Alert(LanguageSettings.translate("qtj_mi_alert_title"), text, null, AlertType.ERROR)).addCommand(this.okAlertCommand);
            alert.addCommand(this.backCommand);
            alert.setCommandListener(this);
            this.display.showAlert(alert);
          } else {
            if (command.equals(this.okAlertCommand)) {
              // The list is rebuilt only when the skin slot was actually released.
              if (UiTheme.releaseSlot(this.skinList.getSelectedIndex())) {
                this.refreshSkinList();
              }

              this.display.updateScreenStack();
              return;
            }

            if (command.equals(this.detailsCommand)) {
              this.openHelpPage();
              this.display.updateScreenStack();
            }
          }
        }
      }
    }

  }

  /**
   * Persists the engine only when it changes, avoiding a settings write on every search.
   */
  private void setEngine(int engine) {
    if (this.selectedEngine != engine) {
      this.selectedEngine = engine;
      SettingsStore.getInstance().putInt(524318, this.selectedEngine);
    }

  }

  /**
   * Saves all state before telling the platform the MIDlet is destroyed.
   */
  public final void exitBrowser() {
    this.shutdownSave();
    this.display.getMidlet().notifyDestroyed();
  }

  /**
   * Pushes border width, cache and image flags from the configuration into the router and layout,
   * then redraws. Needs pageStack to exist.
   */
  public final void initSettings() {
    Router.getTheme().setBorderWidth(BrowserConfig.borderWidth);
    Router.setCacheEnabled(BrowserConfig.cacheEnabled);
    Router.setImagesEnabled(BrowserConfig.screenBuffer);
    Layout.setStyle(UiTheme.getCurrentMode());
    this.pageStack.tick();
    this.display.repaintAll();
  }

  public final void showAbout() {
    Form form;
    (form = new Form(LanguageSettings.translate("qtj_mi_about_us"))).append("Pocket Web Mini2.9 Build0005" + LanguageSettings.translate("qtj_mi_about_content"));
    form.addCommand(this.backCommand);
    form.addCommand(this.agreementCommand);
    form.setCommandListener(this);
    this.display.showScreen(form, true);
  }

  /**
   * Prompts before handing a URL to the system browser. OK opens the controller's updateUrl and
   * exits; cancel may exit when the update is mandatory.
   */
  public final void confirmSystemBrowser() {
    Form form;
    (form = new Form(LanguageSettings.translate("qtj_mi_alert_title"))).addCommand(this.systemBrowserOkCommand);
    form.addCommand(this.systemBrowserCancelCommand);
    form.append(LanguageSettings.translate("qtj_warn_call_sys_browser"));
    form.setCommandListener(this);
    this.display.showScreen(form, false);
  }

  /**
   * Loads the start page, falling back to configured page data when data is null or empty. Stored
   * homepage images for languages 1 and 11 are registered first, followed by any extra data from
   * the configuration.
   */
  public final void loadHomePage(byte[] data) {
    BrowserPage homePage = this.pageStack.getItem(0).browserPage;
    if (data == null || data.length <= 0) {
      data = BrowserConfig.getPageData();
    }

    // readMap uses this map, whose only key is 0 mapped to an empty byte array, as the shape of
    // the entries it decodes.
    Hashtable defaults = new Hashtable();
    byte[] empty = new byte[0];
    defaults.put(new Integer(0), empty);
    byte[] homepageData = null;
    if (LanguageSettings.language == 1) {
      homepageData = SettingsStore.homepage().getBytes(65566);
    } else if (LanguageSettings.language == 11) {
      homepageData = SettingsStore.homepage().getBytes(65567);
    }

    if (homepageData != null) {
      JceInputStream reader = new JceInputStream(homepageData, 0);

      try {
        storeHomepageImages(reader.readMap(defaults, 0, false));
      } catch (IOException e) {
      }
    }

    // Extra data from the configuration is stored after the per-language images.
    if (BrowserConfig.extraData.size() > 0) {
      storeHomepageImages(BrowserConfig.extraData);
    }

    homePage.loadHome(data);
  }

  /**
   * Shows the download manager tab, optionally queueing file. An existing manager tab is reused;
   * otherwise the shared manager is appended as a new last tab. A full task list adds the file
   * only while canAddTask allows it; otherwise a limit dialog is shown.
   */
  public final void openDownloadManager(int source, DownloadFile file) {
    int tabCount = this.pageStack.getCount();
    int managerIndex;
    int index = this.pageStack.getCount() - 1;

    while (true) {
      // The search runs from the last index down to 1, so the start page at index 0 is never taken
      // for the manager.
      if (index <= 0) {
        managerIndex = -1;
        break;
      }

      if (this.pageStack.getItem(index) instanceof DownloadManagerScreen) {
        managerIndex = index;
        break;
      }

      --index;
    }

    // Source 1 counts an open from the menu; source 6 counts one from a page.
    if (source == 1) {
      countEvent("javamenudm");
    } else if (source == 6) {
      countEvent("pagedm");
    }

    if (managerIndex >= 0) {
      BrowserScreen manager = this.pageStack.getItem(managerIndex);
      if (file != null) {
        if (DownloadManagerScreen.isTaskListFull()) {
          if (DownloadManagerScreen.canAddTask()) {
            this.downloadManager.addTask(file);
            return;
          }

          this.pageStack.alertPanel = new ScrollableListPanel(this.display, LanguageSettings.translate("otj_download_manager_download_max_download_warn"), 2, downloadLimitDialogId, true);
          return;
        }

        ((DownloadManagerScreen) manager).addTask(file);
      }

      this.pageStack.setCurrent(managerIndex);
    } else {
      if (this.downloadManager == null) {
        // Created once with its own thread; later calls insert the same instance again.
        this.downloadManager = new DownloadManagerScreen(this, LanguageSettings.translate("qtj_download_manage"), this.pageStack);
        (new Thread(this.downloadManager)).start();
      }

      this.pageStack.insertPage(this.downloadManager, tabCount);
      this.pageStack.setCurrent(tabCount);
      if (file != null) {
        if (!DownloadManagerScreen.isTaskListFull()) {
          this.downloadManager.addTask(file);
        } else if (DownloadManagerScreen.canAddTask()) {
          this.downloadManager.addTask(file);
        } else {
          this.pageStack.alertPanel = new ScrollableListPanel(this.display, LanguageSettings.translate("otj_download_manager_download_max_download_warn"), 2, downloadLimitDialogId, true);
        }
      } else if (1 != this.pageStack.mode) {
        this.pageStack.setMode(3);
      }
    }

  }

  /**
   * Shows an in-page dialog over the tab stack rather than a separate LCDUI screen.
   */
  public final void showDialog(String message, int type, int dialogId) {
    this.pageStack.alertPanel = new ScrollableListPanel(this.display, message, type, dialogId, true);
  }

  public final void showSkinList() {
    this.skinList = new List(LanguageSettings.translate("qtj_manage_skin"), List.IMPLICIT);
    this.refreshSkinList();
    this.skinList.setSelectedIndex(UiTheme.getCurrentMode(), true);
    this.skinList.addCommand(this.useSkinCommand);
    this.skinList.addCommand(this.deleteSkinCommand);
    this.skinList.addCommand(this.backCommand);
    this.skinList.setCommandListener(this);
    // Selecting a row acts like the use command, so it applies the skin directly.
    this.skinList.setSelectCommand(this.useSkinCommand);
    this.display.showScreen(this.skinList, true);
  }

  /**
   * Applies the skin at once but writes setting 65538 only when the skin actually changes.
   */
  private synchronized void setSkin(int skin) {
    int previous = UiTheme.getCurrentMode();
    UiTheme.setMode(skin);
    if (previous != skin) {
      SettingsStore.getInstance().putInt(65538, skin);
    }

  }

  public final void showHelp() {
    this.openHelpPage();
  }

  public final void showNetworkCheck() {
    SplashScreen screen = new SplashScreen(this, 1);
    this.display.showPanel(screen, true);
  }

  public final void showSettings() {
    ClearDataPage settings = new ClearDataPage(this);
    settings.show();
    settings.host.display.showScreen(settings.settingsForm, true);
  }

  public final void showHistory(int mode) {
    new HistoryScreen(this, mode, (byte) 1, null).open();
  }

  public final void saveBookmark(String title, String url) {
    new BookmarkTree(this, (byte) 0).addBookmark(title, url);
  }

  public final void showClearData() {
    ClearDataPage settings;
    // Builds the clear-data form if ClearDataPage has not already built one.
    if ((settings = new ClearDataPage(this)).clearDataForm == null) {
      settings.clearDataForm = new Form(LanguageSettings.translate("qtj_browser_clear_data"));
      settings.clearChoice = new ChoiceGroup("", Choice.MULTIPLE);
      settings.clearChoice.append(LanguageSettings.translate("qtj_browser_history"), null);
      settings.clearChoice.append(LanguageSettings.translate("qtj_clear_data_cache"), null);
      settings.clearChoice.append(LanguageSettings.translate("qtj_clipboard"), null);
      settings.clearChoice.append(LanguageSettings.translate("qtj_clear_data_cookies"), null);
      settings.clearChoice.append(LanguageSettings.translate("input_history"), null);
      settings.clearChoice.append(LanguageSettings.translate("qtj_browser_bookmark"), null);
      settings.clearChoice.append(LanguageSettings.translate("qtj_formfill"), null);
      settings.clearDataForm.append(settings.clearChoice);
      settings.clearDataForm.addCommand(settings.backCommand);
      settings.clearDataForm.addCommand(settings.clearCommand);
      settings.clearDataForm.setCommandListener(settings);
    }

    if (settings.clearChoice != null) {
      int option;
      // On each open, the first three options (history, cache, clipboard) are preselected and all
      // others cleared.
      for (option = 0; option < 3; ++option) {
        settings.clearChoice.setSelectedIndex(option, true);
      }

      for (option = 3; option < settings.clearChoice.size(); ++option) {
        settings.clearChoice.setSelectedIndex(option, false);
      }
    }

    settings.host.display.showScreen(settings.clearDataForm, false);
  }

  /**
   * The mode argument is not used; this always opens as a menu source, counted as such.
   */
  public final void showDownloads(int mode) {
    this.openDownloadManager(1, null);
  }

  public final void showBookmarks() {
    new BookmarkTree(this, (byte) 0).open();
  }

  public final void showUrlInput() {
    new BrowserDialogs(this).activate();
  }

  public final void showFileChooser(InputHandler handler) {
    if (BrowserConfig.checkFileApi()) {
      DirectoryBrowser browser = new DirectoryBrowser(this.display);
      browser.startPick(handler, LanguageSettings.translate("qtj_mi_browse"));
    } else {
      // Without file system access, an error dialog is shown instead of a chooser.
      this.pageStack.alertPanel = new ScrollableListPanel(this.display, LanguageSettings.translate("qtj_filesystem_not_support_tips"), 1, alertTypeError, true);
    }

  }

  public final void clearInputHistory() {
    BrowserDialogs.clearHistory();
  }

  /**
   * Appends a tab at the end and starts loading it without making it current; mode is not used.
   */
  public final void openPageWithText(int mode, String title, String url) {
    BrowserScreen tab = new BrowserScreen(title, this);
    this.pageStack.insertScreen(tab, this.pageStack.getCount());
    tab.browserPage.loadUrl(url);
    this.display.repaintAll();
  }

  public final void showFormFill() {
    new BookmarkTree(this, (byte) 1).open();
  }

  public final void saveFormFill(String name, String first, String second) {
    new BookmarkTree(this, (byte) 1).addEntry(name, first, second);
  }

  /**
   * Fills the named field on the current tab's page and returns whether the page accepted it.
   */
  public final boolean fillForm(String name, String value) {
    BrowserScreen current = this.pageStack.getCurrent();
    return current.browserPage.setFieldValue(name, value);
  }

  /**
   * Builds the search URL as the selected engine's URL prefix followed by the encoded keyword,
   * records it in history as type 7, and opens it in a new foreground tab. When the tab limit
   * stops the open, the history entry is removed again and false is returned.
   */
  public final boolean searchEngine(String keyword) {
    String listKey;
    switch (LanguageSettings.language) {
      case 11:
        listKey = "12";
        break;
      default:
        listKey = "11";
    }

    String encoded = UrlUtil.encode(keyword, true);
    String[] urls = BrowserConfig.getUrls(listKey);
    // selectedEngine must be a valid index into the URL list for the current language.
    keyword = urls[this.selectedEngine] + encoded;
    ByteUtil.record(ByteUtil.mode, (byte) 7, keyword);
    boolean opened;
    if (!(opened = this.openUrl(keyword, false))) {
      ByteUtil.removeEntry(keyword);
    }

    return opened;
  }

  public final void showCallBox(String number) {
    if (number == null) {
      number = "";
    }

    // Phone numbers are limited to 32 characters.
    this.phoneBox = new TextBox(LanguageSettings.translate("qtj_make_call"), number, 32, TextField.PHONENUMBER);
    this.phoneBox.addCommand(this.callCommand);
    this.phoneBox.addCommand(this.cancelCommand);
    this.phoneBox.setCommandListener(this);
    this.display.showScreen(this.phoneBox, true);
  }

  public final void showSmsBox(String message) {
    Form form = new Form(LanguageSettings.translate("qtj_send_message"));
    if (message == null) {
      message = "";
    }

    // The capacity is the initial text length plus 512, so a prefilled message always fits with
    // room for 512 more characters.
    this.messageField = new TextField(LanguageSettings.translate("qtj_message_content"), message, message.length() + 512, TextField.ANY);
    this.phoneField = new TextField(LanguageSettings.translate("qtj_phonenumber"), "", 32, TextField.PHONENUMBER);
    // The paste command is attached only if the clipboard already has items when the form opens.
    if (ClipboardMenu.getInstance().hasItems()) {
      this.messageField.addCommand(this.pasteItemCommand);
      this.messageField.setItemCommandListener(this);
    }

    form.append(this.phoneField);
    form.append(this.messageField);
    form.append(LanguageSettings.translate("qtj_sending_sms_announcement"));
    form.addCommand(this.sendCommand);
    form.addCommand(this.cancelCommand);
    form.setCommandListener(this);
    this.display.showScreen(form, true);
  }

  /**
   * Runs the send on its own thread; SmsSendTask receives this menu and the menu argument.
   */
  public final void sendSmsAsync(String number, String message, BrowserMenu menu) {
    (new Thread(new SmsSendTask(this, number, message, menu))).start();
  }

  /**
   * Steps through brightnessLevels {2, 4, 8, 10}, moving down and wrapping into reverse mode. Starting
   * from 8, the levels go 8 → 4 → 2 → 10 (reverse) → 10 (normal) → 8.
   */
  public final void cycleBrightness() {
    int index;
    // Linear search for the current level; index ends at the matching position in
    // brightnessLevels.
    for (index = 0; index < this.brightnessLevels.length && this.brightnessLevels[index] != BrowserConfig.brightnessLevel; ++index) {
    }

    int next = -1;
    // Middle levels step down one. The lowest level jumps to the top and enters reverse mode; the
    // top level either leaves reverse mode at the same level or steps down.
    if (index > 0 && index < this.brightnessLevels.length - 1) {
      next = index - 1;
    } else if (index == 0 && !this.reverseCycle) {
      this.reverseCycle = true;
      next = this.brightnessLevels.length - 1;
    } else if (index == this.brightnessLevels.length - 1 && this.reverseCycle) {
      this.reverseCycle = false;
      next = index;
    } else if (index == this.brightnessLevels.length - 1 && !this.reverseCycle) {
      next = index - 1;
    }

    this.applyBrightness(this.brightnessLevels[next]);
  }

  /**
   * Stores -1 while in reverse mode, which startup maps back to the top level with reverseCycle
   * set. Reverse mode uses skin 1 with the top palette; normal mode uses skin 0 with the given
   * level.
   */
  public final void applyBrightness(byte level) {
    BrowserConfig.brightnessLevel = level;
    SettingsStore.getInstance().putInt(65541, this.reverseCycle ? -1 : BrowserConfig.brightnessLevel);
    if (this.reverseCycle) {
      this.setSkin(1);
      applyTheme(this.brightnessLevels[this.brightnessLevels.length - 1]);
    } else {
      this.setSkin(0);
      applyTheme(level);
    }

    // Marks the current page dirty so it redraws with the new palette.
    BrowserScreen current = this.pageStack.getCurrent();
    current.browserPage.markDirty();
    this.display.repaint();
  }

  /**
   * Applies the same level to the UI palette and to the router's page theme, keeping them in step.
   */
  private static void applyTheme(byte level) {
    UiTheme.applyPalette(level);
    Theme theme = Router.getTheme();
    theme.setPalette(level);
  }

  /**
   * Reads the settings record written by saveSettings; fields must be read in exactly the same
   * order. A failed read stops at that field and leaves the rest of BrowserConfig unchanged.
   * Returns the leading flag, or false when no record exists.
   */
  private static boolean loadSettings() {
    boolean saved = false;
    byte[] data = SettingsStore.getInstance().getBytes(65537);
    if (data != null && data.length > 0) {
      DataInputStream stream = ByteUtil.toDataInput(data);

      int fontIndex;
      try {
        saved = stream.readBoolean();
        fontIndex = stream.readInt();
        // A font index above 2 falls back to 0.
        BrowserConfig.fontIndex = fontIndex > 2 ? (byte) 0 : (byte) fontIndex;
        BrowserConfig.skinType = stream.readByte();
        BrowserConfig.fullscreen = stream.readBoolean();
        BrowserConfig.cacheEnabled = stream.readBoolean();
        // This slot holds the compact-mode flag that saveSettings writes; it is read only to keep
        // the following fields aligned.
        stream.readBoolean();
        BrowserConfig.tipsEnabled = stream.readBoolean();
        BrowserConfig.cookiesEnabled = stream.readBoolean();
        BrowserConfig.pageLoading = stream.readBoolean();
        BrowserConfig.borderWidth = stream.readShort();
        BrowserConfig.pageSize = stream.readShort();
        BrowserConfig.setNativeTextInput(stream.readBoolean());
        BrowserConfig.screenBuffer = stream.readBoolean();
        BrowserConfig.formFillEnabled = stream.readBoolean();
        BrowserConfig.shortcutHints = stream.readBoolean();
        BrowserConfig.enableDownload = stream.readBoolean();
        BrowserConfig.pageBufferCount = stream.readShort();
      } catch (Exception e) {
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (Exception e) {
          }
        }

      }
    }

    return saved;
  }

  /**
   * Restores defaults for every stored setting except native text input, then saves them
   * immediately.
   */
  public final void resetDefaults() {
    BrowserConfig.fontIndex = 0;
    BrowserConfig.skinType = AppConfig.defaultSkinType;
    BrowserConfig.cacheEnabled = true;
    BrowserConfig.pageLoading = true;
    BrowserConfig.cookiesEnabled = true;
    BrowserConfig.borderWidth = 4;
    BrowserConfig.tipsEnabled = true;
    BrowserConfig.fullscreen = false;
    BrowserConfig.pageSize = (short) AppConfig.defaultPageSize;
    BrowserConfig.pageBufferCount = AppConfig.minLevel;
    BrowserConfig.screenBuffer = true;
    BrowserConfig.formFillEnabled = true;
    BrowserConfig.shortcutHints = true;
    BrowserConfig.enableDownload = false;
    saveSettings();
  }

  /**
   * Writes the settings in the exact order loadSettings reads them. The leading true is the flag
   * loadSettings returns.
   */
  public static void saveSettings() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);

    try {
      out.writeBoolean(true);
      out.writeInt(BrowserConfig.fontIndex);
      out.writeByte(BrowserConfig.skinType);
      out.writeBoolean(BrowserConfig.fullscreen);
      out.writeBoolean(BrowserConfig.cacheEnabled);
      out.writeBoolean(Layout.compactMode);
      out.writeBoolean(BrowserConfig.tipsEnabled);
      out.writeBoolean(BrowserConfig.cookiesEnabled);
      out.writeBoolean(BrowserConfig.pageLoading);
      out.writeShort(BrowserConfig.borderWidth);
      out.writeShort(BrowserConfig.pageSize);
      out.writeBoolean(BrowserConfig.isNativeTextInput());
      out.writeBoolean(BrowserConfig.screenBuffer);
      out.writeBoolean(BrowserConfig.formFillEnabled);
      out.writeBoolean(BrowserConfig.shortcutHints);
      out.writeBoolean(BrowserConfig.enableDownload);
      out.writeShort(BrowserConfig.pageBufferCount);
      buffer.flush();
      // Stored only when every write succeeded; a failure leaves the previous record in place.
      SettingsStore.getInstance().putBytes(65537, buffer.toByteArray());
    } catch (Exception e) {
    } finally {
      try {
        out.close();
      } catch (Exception e) {
      }

      try {
        buffer.close();
      } catch (Exception e) {
      }

    }

  }

  /**
   * Rebuilds the skin list as the two built-in skins followed by every non-null custom label. The
   * row at the current mode index gets an in-use suffix and is selected.
   */
  private void refreshSkinList() {
    if (this.skinList == null) {
      this.skinList = new List("", List.IMPLICIT);
    }

    this.skinList.deleteAll();
    this.skinList.append(LanguageSettings.translate("qtj_skin_standard"), null);
    this.skinList.append(LanguageSettings.translate("qtj_skin_night"), null);
    int current = UiTheme.getCurrentMode();
    Object[] labels;
    if ((labels = UiTheme.getLabels()) != null) {
      for (int index = 0; index < labels.length; ++index) {
        if (labels[index] != null) {
          this.skinList.append((String) labels[index], null);
        }
      }
    }

    // The current mode must be a valid row index in the rebuilt list.
    this.skinList.set(current, this.skinList.getString(current) + LanguageSettings.translate("qtj_in_use"), null);
    this.skinList.setSelectedIndex(current, true);
  }

  private void openHelpPage() {
    this.openUrl(BrowserConfig.getHelpUrl(), false);
  }

  /**
   * Adds one to the named counter and saves all counters; an empty or null name is ignored.
   * "changeLang" is pinned to 1 however often it is counted.
   */
  public static void countEvent(String name) {
    if (name != null && name.length() != 0) {
      Integer count = (Integer) statsCounters.get(name);
      int value = count != null ? count.intValue() : 0;
      ++value;
      if (name.equals("changeLang")) {
        value = 1;
      }

      statsCounters.put(name, new Integer(value));
      saveCounters();
    }
  }

  /**
   * Overwrites the named counter and saves all counters; an empty or null name is ignored.
   */
  public static void setCounter(String name, int value) {
    if (name != null && name.length() != 0) {
      statsCounters.put(name, new Integer(value));
      saveCounters();
    }
  }

  /**
   * Returns the saved counters as name=value pairs joined by '&'. Counters {a:2, b:1} give
   * "a=2&b=1", in the order they were written. A missing record, zero counters or a read error
   * gives "".
   */
  public static String readCounters() {
    byte[] data;
    if ((data = SettingsStore.stats().getBytes(65556)) == null) {
      return "";
    } else {
      String result = "";
      StringBuffer buffer = new StringBuffer();
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);

      try {
        int count = in.readInt();

        for (int index = 0; index < count; ++index) {
          String name = in.readUTF();
          int value = in.readInt();
          buffer.append(name).append('=').append(value).append('&');
        }

        result = buffer.toString();
        if (result != null && result.length() > 1) {
          // Drops the trailing '&' left by the loop.
          result = result.substring(0, result.length() - 1);
        }
      } catch (Exception e) {
      }

      return result;
    }
  }

  /**
   * Record layout: an int count, then a UTF name and an int value for each counter. Synchronized
   * so concurrent updates do not interleave writes.
   */
  public static synchronized void saveCounters() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    int size = statsCounters.size();

    try {
      out.writeInt(size);
      Enumeration keys = statsCounters.keys();

      while (keys.hasMoreElements()) {
        String name = (String) keys.nextElement();
        Integer value = (Integer) statsCounters.get(name);
        out.writeUTF(name);
        out.writeInt(value);
      }

      out.flush();
    } catch (IOException e) {
    }

    SettingsStore.stats().putBytes(65556, buffer.toByteArray());
  }

  /**
   * Saves at most the five newest entries, newest first. With seven entries e0 to e6, the count 5
   * is written, followed by e6, e5, e4, e3, e2.
   */
  public static synchronized void saveRecentHistory() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    int count = recentHistory.size() > 5 ? 5 : recentHistory.size();

    try {
      out.writeInt(count);

      for (int index = 0; index < 5 && index < recentHistory.size(); ++index) {
        out.writeUTF((String) recentHistory.getObject(recentHistory.size() - index - 1));
      }

      out.flush();
    } catch (IOException e) {
    }

    SettingsStore.stats().putBytes(65560, buffer.toByteArray());
  }

  /**
   * Appends the saved entries to recentHistory and returns only the newly added ones joined by
   * '['. Entries x and y give "x[y". On a read error, the entries read so far are kept.
   */
  public static String loadRecentHistory() {
    byte[] data;
    if ((data = SettingsStore.stats().getBytes(65560)) == null) {
      return "";
    } else {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      int count = 0;
      // Entries already in the buffer are excluded from the returned string by starting at this
      // index.
      int base = recentHistory.size();

      try {
        count = in.readInt();

        for (int index = 0; index < count; ++index) {
          String entry = in.readUTF();
          recentHistory.addObject(entry);
        }
      } catch (Exception e) {
      }

      StringBuffer buffer = new StringBuffer();

      for (int index = base; index < recentHistory.size(); ++index) {
        buffer.append(recentHistory.getObject(index)).append("[");
      }

      String result;
      if ((result = buffer.toString()) != null && result.length() > 1) {
        // Drops the trailing '[' left by the loop.
        result = result.substring(0, result.length() - 1);
      }

      return result;
    }
  }

  /**
   * Stores each value as an image for the start page, named by its key's string form; every value
   * must be a byte array.
   */
  public static void storeHomepageImages(Hashtable entries) {
    Enumeration keys = entries.keys();

    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      byte[] data = (byte[]) entries.get(key);
      PageLoader.getInstance().storeImage(BrowserConfig.startPage, key.toString(), data, false, true);
    }

  }

  /**
   * Schedules a hotword merge on the start page using the configured tip interval.
   */
  public final void reloadHomePage() {
    BrowserPage homePage = this.pageStack.getItem(0).browserPage;
    homePage.scheduleHotwordMerge(BrowserConfig.tipInterval);
  }

}
