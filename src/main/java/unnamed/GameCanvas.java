package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that shows the current panel.
 *
 * <p>GameCanvas is responsible for:</p>
 * <ul>
 *   <li>Running the worker loop</li>
 *   <li>Handling low-level input (keys and touch)</li>
 *   <li>Managing screen transitions and MIDP Display integration</li>
 *   <li>Dispatching paint and tick events to the active panel</li>
 * </ul>
 *
 * <h2>Singleton Lifecycle</h2>
 * <p>
 * Use {@link #getInstance()} to obtain the singleton instance.
 * {@link #attach(MIDlet)} sets the MIDlet used to reach the Display.
 * </p>
 *
 * <h2>Threading Model</h2>
 * <p>
 * A dedicated thread ({@link #run()}) drives event processing,
 * tick updates, and paint scheduling.
 * </p>
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Bounded FIFO of pending input; enqueue keeps at most 10 entries by dropping the oldest, so a
     * stalled worker loses early events rather than growing memory.
     */
    private final Vector eventQueue = new Vector(10);
    /**
     * Guards eventQueue only; the worker's emptiness check before waiting reads the queue without
     * it.
     */
    private final Object queueLock = new Object();

    /**
     * this is the rect for the whole canvas area
     *
     * NOTE: width and/or height are set within {@link #paint(javax.microedition.lcdui.Graphics)} method
     * must ensure that {@link #paint(javax.microedition.lcdui.Graphics)} is called
     */
    private final Rect bounds;
    /**
     * Volatile so start/stop and the worker thread see the same value; the loop itself tests
     * stopped.
     */
    private volatile boolean running = false;
    
    private BaseScreen currentPanel;
    private boolean ready;
    private int frameCounter;
    private final Object screenLock = new Object();
    /**
     * Holds BaseScreen panels and other Displayables in show order; guarded by screenLock because
     * other threads push and pop it.
     */
    private Stack screenStack = new Stack();

    private MIDlet midlet;
    private boolean repeating = false;
    /**
     * Worker passes to count down before a held key first repeats; each idle pass waits about 30
     * ms, so 6 is roughly 180 ms.
     */
    private int repeatDelay = 6;
    private boolean slowIdle = false;
    private int heldKey;
    private boolean allowRepeat = true;

    // -99999999 until the device's key code has been learned
    public static int leftKeyCode = -99999999;
    /**
     * Shares the -99999999 "not learned" sentinel; matchRightKey compares against that exact
     * value.
     */
    public static int rightKeyCode = leftKeyCode;
    private static int selectKeyCode = leftKeyCode;
    private static int clearKeyCode = leftKeyCode;
    /**
     * Candidate soft-key codes tried in order; the first match is memorized and all later presses
     * must equal it.
     */
    private static int[] leftKeys = {-6, -20, 21, -21, -1, -16, -202, 57345};
    private static int[] rightKeys = {-7, 22, -22, -4, -18, -203, 57346};
    private static int[] clearKeys = {-8};
    private static int[] selectKeys = {-11};
    private int pointerX = -1;
    private int pointerY = -1;
    /**
     * Y of the previous pointer sample, used by pointerReleased to measure the last drag step for
     * a fling.
     */
    private int lastPointerY;
    private boolean dragging = false;

    // pending dirty area, repainted by the worker thread
    private int dirtyX;
    /**
     * Dirty rect fields are all zero when nothing is pending; the worker relies on all four being
     * zero before it sleeps.
     */
    private int dirtyY;
    private int dirtyWidth;
    private int dirtyHeight;

    // delayed redraw requests, served by the worker thread when idle
    private boolean pendingRedraw;
    private boolean pendingSlowBarRedraw;
    private boolean pendingFastBarRedraw;
    private boolean pendingSlowRedraw;
    /**
     * Set whenever an event is forwarded; a delayed full redraw requested with requestDelayedRedraw
     * only runs when this is true.
     */
    private boolean stateChanged;

    public static boolean keyDown = false;

    private final Object paintLock = new Object();

    private static GameCanvas instance;

    private final Object repaintLock = new Object();
    private boolean stopped;


    private GameCanvas()
    {
        // Full-screen mode must be set before the size is read, or the bounds would exclude the
        // soft-key area.
        setFullScreenMode(true);
        bounds = new Rect(0, 0, super.getWidth(), super.getHeight());
    }

    public static GameCanvas getInstance()
    {
        if (null == instance) {
            instance = new GameCanvas();
        }
        return instance;
    }

    /**
     * Attach (MIDlet) to this object
     *
     * @param mid (MIDlet) to attach
     * @return the singleton instance of GameCanvas for method chaining
     */
    public final GameCanvas attach(MIDlet mid)
    {
        this.midlet = mid;
        // Returns the static instance, not this; both are the same only when the object came from
        // getInstance.
        return instance;
    }

    /**
     * Force a repaint of the entire canvas.
     * <p>
     * Marks the full screen bounds as dirty so that
     * the next paint cycle redraws the entire surface.
     * </p>
     */
    public final void repaintAll()
    {
        if (this.bounds != null) {
            markDirty(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height);
        }
    }

    public final synchronized void start()
    {
        // Guards against starting a second worker thread on the same canvas.
        if (this.running) return;

        this.stopped = false;
        this.running = true;

        new Thread(this).start();
    }

    public final synchronized void stop()
    {
        if (!this.running) return;
        // The worker checks stopped only between passes, so it can remain blocked in an untimed
        // wait until something calls wakeWorker.
        this.stopped = true;
        this.running = false;
        // Woken here, so it sees stopped and ends before a later start starts the next worker.
        wakeWorker();
    }

    public final MIDlet getMidlet()
    {
        return this.midlet;
    }

    /**
     * When the canvas gets hidden, the current panel is notified
     * and any active key repeat is stopped.
     */
    protected final void hideNotify()
    {
        // The repeat is reset only when a panel exists; with no panel nothing could be receiving
        // repeats.
        if (currentPanel != null) {
            currentPanel.onFocusChanged(true);
            stopKeyRepeat();
        }
    }

    protected final void showNotify()
    {
        stopKeyRepeat();
    }

    public final void requestSlowIdle()
    {
        this.slowIdle = true;
        wakeWorker();
    }

    /**
     * Request a full redraw after a short delay, once an input event has been handled.
     */
    public final void requestDelayedRedraw()
    {
        this.pendingRedraw = true;
        wakeWorker();
    }

    /**
     * Request a slow delayed redraw of the bottom bar area.
     */
    public final void requestSlowBarRedraw()
    {
        this.pendingSlowBarRedraw = true;
        wakeWorker();
    }

    /**
     * Request redraw of bottom-bar region only (fast debounce).
     */
    public final void requestFastBarRedraw()
    {
        this.pendingFastBarRedraw = true;
        wakeWorker();
    }

    /**
     * Request a full delayed redraw after an idle period.
     */
    public final void requestSlowRedraw(boolean forceRedraw)
    {
        // forceRedraw true clears stateChanged, which suppresses a pending requestDelayedRedraw until
        // the next input event sets it again.
        this.stateChanged = !forceRedraw;
        this.pendingSlowRedraw = true;
        wakeWorker();
    }

    /**
     * Cancel a previously requested slow idle state.
     */
    public final void clearSlowIdle()
    {
        this.slowIdle = false;
    }

    private void startKeyRepeat(int gameAction, int delay)
    {
        // The pointer hold id bypasses allowRepeat, so a long press still works right after
        // showPanel cleared allowRepeat.
        if (allowRepeat || gameAction == 50000) { // pointer id is 50000
            repeating = true;
            heldKey = gameAction;
            repeatDelay = delay;
        }
    }

    /**
     * Stop any active key repeat timer.
     */
    public final void stopKeyRepeat()
    {
        repeating = false;
        heldKey = 0;
        repeatDelay = 6;
    }

    protected final void keyPressed(int keyCode)
    {
        // Setting 17 chooses the screenshot key: '9' or 'n' when it is not '0', otherwise key
        // codes -10 or -26. The key event is queued afterwards in both cases.
        if (StringTable.settings[17].charAt(0) != '0' && (keyCode == '9' || keyCode == 'n')) {
            // take the screenshot on a separate thread
            new ScreenshotThread(this).start();
        } else if (StringTable.settings[17].charAt(0) == '0' && (keyCode == -10 || keyCode == -26)) {
            // take the screenshot on a separate thread
            new ScreenshotThread(this).start();
        }

        InputEvent ev = new InputEvent(257);
        ev.x = keyCode;
        ev.y = getGameAction(keyCode);

        // Flag indicating a key is currently pressed
        keyDown = true;
        // The event is queued, not handled here, so the panel always runs on the worker thread.
        enqueue(ev);
    }

    /**
     * Called automatically when the key is released.
     */
    protected final void keyReleased(int keyCode)
    {
        // Re-enables key repeat, which showPanel turns off after switching the display to this
        // canvas.
        allowRepeat = true;

        final InputEvent ev = new InputEvent(258);
        ev.x = keyCode;
        keyDown = false;

        // When scrolling has sped up past baseRowHeight * scrollFactor squared, a directional
        // release sends one more press with needsReset set, so the form can settle at the final
        // position.
        if (FormPanel.scrollSpeed > FormPanel.baseRowHeight * FormPanel.scrollFactor * FormPanel.scrollFactor) {
            int gameAction = getGameAction(keyCode);
            switch (gameAction) {
                case Canvas.LEFT:
                case Canvas.RIGHT: // RIGHT and LEFT -> 2 and 5
                case Canvas.UP:
                case Canvas.DOWN: // UP and DOWN -> 1 and 6
                    FormPanel.needsReset = true;
                    // Calls keyPressed directly, so this extra press is queued before the release
                    // event below.
                    keyPressed(keyCode);
                    break;
            }
        }

        keyDown = false;
        // reset scrolling speed
        FormPanel.scrollSpeed = FormPanel.baseRowHeight;

        enqueue(ev);
    }

    private void forwardEvent(InputEvent ev)
    {
        stateChanged = true;
        if (currentPanel != null) {
            currentPanel.handleEvent(ev);
        }
    }

    /**
     * Enqueue an input event for processing on the worker thread
     * and wake the worker.
     *
     * @param event input event to enqueue
     */
    private void enqueue(InputEvent event)
    {
        synchronized (queueLock) {
            // Ten matches the initial Vector capacity, so the queue never has to grow.
            if (eventQueue.size() < 10) {
                eventQueue.addElement(event);
            } else {
                eventQueue.removeElementAt(0); // drop oldest
                eventQueue.addElement(event);
            }
        }
        wakeWorker();
    }

    private InputEvent dequeue()
    {
        InputEvent ev = null;
        synchronized (queueLock) {
            // Removes from the head so events are handled in arrival order.
            if (eventQueue.size() > 0) {
                ev = (InputEvent) eventQueue.elementAt(0);
                eventQueue.removeElementAt(0);
            }
        }
        return ev;
    }

    protected final void pointerPressed(int x, int y)
    {
        InputEvent ev = new InputEvent(260);
        pointerX = x;
        ev.x = x;

        pointerY = y;
        ev.y = y;

        // A new gesture starts with no drag and both samples at the press point.
        lastPointerY = pointerY;
        dragging = false;

        enqueue(ev);
    }

    protected final void pointerDragged(int x, int y)
    {
        if (!dragging) {
            // A move under 5 px on both axes keeps the gesture a tap; once dragging is true, every
            // later move is reported.
            if (Math.abs(x - pointerX) < 5 && Math.abs(y - pointerY) < 5) {
                // ignore small movements below the threshold;
                // must be distinguishable from a real click
                return;
            }
            dragging = true;
        }
        lastPointerY = pointerY;

        InputEvent ev = new InputEvent(261);
        pointerX = x;
        ev.x = x;
        pointerY = y;
        ev.y = y;
        enqueue(ev);
    }

    protected final void pointerReleased(int x, int y)
    {
        // A fling needs a drag whose final step exceeds 1 px. The total travel is ten times that
        // step: a last step of 8 gives ds = 80, then steps 40, 20, 10, 5, and finally 2, which
        // ends the series at y + 80.
        if (dragging && Math.abs(y - lastPointerY) > 1) {
            // emit fling events with halving steps
            int ds = 10 * (y - lastPointerY);
            int lastY = y;
            int halvings = 0;
            while (true) {
                InputEvent fling = new InputEvent(264);
                fling.x = x;
                // Halves the step each round (ds/2, ds/4, ...); the loop ends because integer
                // division drives the step below 5.
                int step = ds / (1 << (halvings + 1));
                lastY += step;
                if (Math.abs(step) < 5) {
                    // The final event lands at the full projected distance, not the running sum,
                    // which can fall short of it.
                    fling.y = y + ds;
                    enqueue(fling);
                    break; // last one
                } else {
                    fling.y = lastY;
                    enqueue(fling);
                }
                halvings++;
            }
        }

        InputEvent ev = new InputEvent(262);
        ev.x = x;
        ev.y = y;
        enqueue(ev);
    }

    protected final void paint(Graphics g)
    {
        // The first paint is the earliest point at which getWidth/getHeight give the real
        // full-screen size; waitForReady blocks until it happens.
        if (!ready) {
            synchronized (paintLock) {
                bounds.width = getWidth();
                bounds.height = getHeight();

                ready = true;

                // wake whoever was waiting for bounds
                paintLock.notifyAll();
            }
        }
        // Sets a known font before every panel paint, because panels may rely on this default.
        g.setFont(UiTheme.fallbackFont);
        if (currentPanel != null) {
            currentPanel.render(g);
        }
    }

    public final void showScreen(Displayable scr, boolean onStack)
    {
        stopKeyRepeat();
        final Display display;
        if (scr != null) {
            display = Display.getDisplay(midlet);
            display.setCurrent(scr);

            if (onStack) {
                // Only the push is locked; setCurrent above runs outside screenLock.
                synchronized (screenLock) { // stack can be also accessed from other threads
                    screenStack.push(scr);
                }
            }
            try {
                // Pauses after the switch to let the platform put the new screen up before the
                // caller continues.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void showDisplayable(Displayable scr)
    {
        showScreen(scr, true);
    }

    public final void showAlert(Alert alert)
    {
        Object returnToScreen = null;
        Display display = Display.getDisplay(midlet);

        try {
            // Reads the stack without screenLock; an empty stack is treated the same as a null
            // top.
            returnToScreen = this.screenStack.peek();
        } catch (EmptyStackException e) {
        }
        if (null == returnToScreen) {
            // then return to whatever is on right now
            returnToScreen = display.getCurrent();
        } else if (returnToScreen instanceof BaseScreen) {
            // a panel is shown on this canvas
            returnToScreen = this;
        }

        display.setCurrent(alert, (Displayable) returnToScreen);
    }

    /**
     * Check whether system UI changed the foreground screen
     * and bring the stack back in line with it.
     */
    public final void updateScreenStack()
    {
        synchronized (screenLock) {
            if (screenStack.empty()) {
                return;
            }

            Object target = screenStack.peek();
            Display display = Display.getDisplay(midlet);
            Displayable curr = display.getCurrent();

            if (curr != null) {
                // On this canvas the top of the stack should match the panel being shown; if it
                // does, the previous entry becomes the target.
                if (curr.equals(this)) {
                    // We are currently on this canvas
                    if (target.equals(currentPanel)) {
                        // Currently on this panel, so will need to pop the stack once more.
                        if (screenStack.size() > 1) {
                            screenStack.pop();
                            popUntil(screenStack.peek());
                        }
                    } else {
                        popUntil(target);
                    }
                } else {
                    // We are currently on the system UI or another Displayable
                    // A command of the phone's own screen on top may run while the device's own menu of
                    // its commands (MicroEmulator's Menu list, never on the stack) is still the current
                    // one: the screen on top is the view then.
                    if (target instanceof Displayable && !(curr instanceof Alert) && screenStack.search(curr) == -1) {
                        curr = (Displayable) target;
                    }
                    if (target.equals(curr)) {
                        // Currently on the required view, so only need to pop stack once.
                        if (screenStack.size() > 1) {
                            screenStack.pop();
                            popUntil(screenStack.peek());
                        }
                    } else {
                        popUntil(target); // pop until target
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the target is absent; otherwise pops down to and including the target, then
     * shows it again, which pushes it back on.
     */
    private void popUntil(Object to)
    {
        // Re-entrant with updateScreenStack's lock; showPanel and showScreen also take screenLock
        // again, which Java monitors allow.
        synchronized(screenLock) {
            if (screenStack.search(to) == -1) {
                return;
            }
            Object last;
            do {
                last = screenStack.pop();
            } while (!last.equals(to)); // we are sure this will not RTE

            if (last instanceof BaseScreen) {
                showPanel((BaseScreen) last, true);
            } else {
                showScreen((Displayable) last, true);
            }
        }
    }

    public final Rect getBounds()
    {
        return this.bounds;
    }

    /**
     * Show a panel on this canvas.
     *
     * @param scr new screen panel, null is ignored
     */
    public final void showPanel(BaseScreen scr, boolean onStack)
    {
        stopKeyRepeat();
        if (scr == null) {
            return;
        }

        if (currentPanel != null) {
            currentPanel.onFocusChanged(false);
        }

        // Lays out the panel before it becomes current, so the worker never ticks or paints a
        // panel that has not been laid out.
        scr.layout();
        this.currentPanel = scr;

        if (onStack) {
            synchronized (screenLock) {
                screenStack.push(this.currentPanel);
            }
        }

        // could be currently on built-in/system Display!
        Displayable curr = Display.getDisplay(midlet).getCurrent();
        // The canvas may be behind a system screen or another Displayable; bring it back and set
        // full screen again.
        if (null == curr || !curr.equals(this)) {
            Display.getDisplay(midlet).setCurrent(this);
            this.setFullScreenMode(true);
            // A key already held while the display switched must not start repeating until it has
            // been released.
            allowRepeat = false;
        }

        repaintAll();
    }

    public final BaseScreen getPanel()
    {
        return currentPanel;
    }

    /**
     * Converts a raw keyCode to its corresponding GameAction.
     * Returns -1 for numeric or invalid keys.
     */
    public final int getGameAction(int keyCode)
    {
        int i = -1;

        // Digit, '#' and '*' keys are never turned into game actions, so keypad numbers are not
        // read as directions.
        if (!isNumericKey(keyCode)) {
            try {
                // Some devices throw for key codes they do not know; those keys stay at -1.
                i = super.getGameAction(keyCode);
            } catch (java.lang.IllegalArgumentException ex) {
                // noop - keycode not valid
            }
        }

        return i;
    }

    /**
     * Checks if the given keyCode represents a numeric key (0-9, # or *).
     */
    public static boolean isNumericKey(final int keyCode)
    {
        // Compares key codes to the character values of '0'..'9', '#' and '*', which is how MIDP
        // reports the keypad.
        return ((keyCode >= Math.min('0', '9') && keyCode <= Math.max('0', '9'))
                || keyCode == '#'
                || keyCode == '*');
    }

    /**
     * Whether the key is a numeric key or maps to a direction or fire game action;
     * such keys are never taken as soft keys.
     */
    private boolean isGameKey(int keyCode)
    {
        int ga = getGameAction(keyCode);
        if (isNumericKey(keyCode) || (ga == Canvas.UP || ga == Canvas.DOWN || ga == Canvas.LEFT || ga == Canvas.RIGHT || ga == Canvas.FIRE)) {
            return true;
        }
        return false;
    }

    /**
     * is key considered Left by this device?
     */
    public final boolean matchLeftKey(int keyCode)
    {
        // Until a key is learned, any listed code that is not a game key matches and becomes the
        // only accepted left key from then on.
        if (leftKeyCode == -99999999) {
            final int keyIndex;
            // filter out most cases
            if (isGameKey(keyCode)) {
                return false;
            } else if ((keyIndex = ByteUtil.indexOfKey(keyCode, leftKeys)) != -1) {
                // memorize the key
                GameCanvas.leftKeyCode = leftKeys[keyIndex];
                return true;
            }
        } else {
            return (keyCode == leftKeyCode);
        }
        return false; // no match
    }

    /**
     * is Key considered Right by this device?
     */
    public final boolean matchRightKey(int keyCode)
    {
        if (rightKeyCode == -99999999) {
            final int keyIndex;
            // filter out most cases
            if (isGameKey(keyCode)) {
                return false;
            } else if ((keyIndex = ByteUtil.indexOfKey(keyCode, rightKeys)) != -1) {
                // memorize the key
                GameCanvas.rightKeyCode = rightKeys[keyIndex];
                return true;
            }
        } else {
            return (keyCode == rightKeyCode);
        }
        return false; // no match
    }

    /**
     * correct select key code for this device
     */
    public final boolean matchSelectKey(int keyCode)
    {
        if (selectKeyCode == -99999999) {
            final int keyIndex;
            // filter out most cases
            if (isGameKey(keyCode)) {
                return false;
            } else if ((keyIndex = ByteUtil.indexOfKey(keyCode, selectKeys)) != -1) {
                // memorize the key
                GameCanvas.selectKeyCode = selectKeys[keyIndex];
                return true;
            }
        } else {
            return (keyCode == selectKeyCode);
        }
        return false; // no match
    }

    /**
     *  correct clear key code for this device
     */
    public final boolean matchClearKey(int keyCode)
    {
        if (clearKeyCode == -99999999) {
            // filter out most cases
            if (isGameKey(keyCode)) {
                return false;
            } else {
                int keyIndex;
                if ((keyIndex = ByteUtil.indexOfKey(keyCode, clearKeys)) != -1) {
                    // memorize the key
                    GameCanvas.clearKeyCode = clearKeys[keyIndex];
                    return true;
                }
            }
        } else {
            return (keyCode == clearKeyCode);
        }
        return false; // no match
    }

    public final void wakeWorker()
    {
        synchronized (repaintLock) {
            repaintLock.notifyAll();
        }
    }

    public final void run()
    {
        // One pass: handle one event or a repeat tick, tick the panel, flush the dirty area, then
        // sleep if nothing is left to do.
        while (!stopped) {

            try {
                // Counter wraps back to 0 instead of overflowing.
                if (frameCounter++ >= Integer.MAX_VALUE) {
                    frameCounter = 0;
                }

                InputEvent ev;
                ev = dequeue();
                if (ev != null) {
                    // Key presses start a repeat only for directional keys or the clear key; other
                    // presses leave the repeat state alone.
                    if (257 == ev.getType()) {
                        // directional keys and the clear key can repeat
                        if (Canvas.DOWN == ev.y
                                || Canvas.UP == ev.y
                                || Canvas.LEFT == ev.y
                                || Canvas.RIGHT == ev.y
                                || matchClearKey(ev.x)) {
                            startKeyRepeat(ev.x, 6);
                        }
                    } else if (260 == ev.getType()) {
                        // press(hold) point short delay
                        startKeyRepeat(50000, 15);
                    } else if (heldKey != 0) {
                        stopKeyRepeat();
                    }
                    forwardEvent(ev);

                    if (BrowserMenu.startupDone && PageLoader.getInstance().isPaused()) {
                        PageLoader.getInstance().resumeIfPending();
                    }

                } else if (repeating && heldKey != 0) {
                    // The countdown only advances when no event is queued, so a busy queue delays
                    // repeats.
                    if (repeatDelay > 0) {
                        repeatDelay--;
                    } else {
                        // repeat currently held key
                        InputEvent repeatEvent;
                        if (50000 == heldKey) {
                            // Point id is = 50000, pointer hold event fires once
                            repeatEvent = new InputEvent(263);
                            repeatEvent.x = heldKey;
                            repeatEvent.y = 144;
                            // Pointer hold fires once, so the repeat is cleared straight after it
                            // is built.
                            stopKeyRepeat();
                        } else {
                            // standard keys
                            repeatEvent = new InputEvent(257);
                            repeatEvent.x = heldKey;
                            repeatEvent.y = getGameAction(heldKey);
                        }
                        forwardEvent(repeatEvent);
                    }
                } else if (BrowserMenu.startupDone) {
                    PageLoader.getInstance().markActive();
                }

                // tick panel
                final BaseScreen tickingPanel;

                if (null != (tickingPanel = currentPanel)) {
                    tickingPanel.tick();
                }

                if (currentPanel == null) {
                    // check if system UI has changed the foreground screen
                    updateScreenStack();
                } else {
                    // Always true here; the else branch only matters if this test changes.
                    if (currentPanel != null) {
                        int dx, dy, dw, dh;
                        // Copy, then clear, so a markDirty arriving during the repaint adds to a
                        // new empty area instead of being lost.
                        synchronized (repaintLock) {
                            dx = dirtyX;
                            dy = dirtyY;
                            dw = dirtyWidth;
                            dh = dirtyHeight;
                            // reset value before we process
                            dirtyHeight = 0;
                            dirtyWidth = 0;
                            dirtyY = 0;
                            dirtyX = 0;
                        }

                        if (dw > 0 && dh > 0) {
                            repaint(dx, dy, dw, dh);
                        }
                    } else {
                        repaint();
                    }
                    // Forces the paint to finish on this thread before the next pass.
                    serviceRepaints();
                }

                // Sleeps only when the queue is empty; otherwise the next pass handles the next
                // event at once.
                if (eventQueue == null || eventQueue.size() == 0) {
                    synchronized (repaintLock) {
                        try {
                            // Wait only if there is no dirty area
                            if (eventQueue.size() == 0 && dirtyX == 0 && dirtyY == 0 && dirtyWidth == 0 && dirtyHeight == 0) {
                                // The order sets priority: repeats, slow idle, then the delayed
                                // redraw requests, each served one per pass.
                                if (repeating) {
                                    // for repeat keys
                                    repaintLock.wait(30);
                                } else if (slowIdle) {
                                    repaintLock.wait(300);
                                } else {
                                    if (pendingRedraw && stateChanged) {
                                        // Full Screen Delayed Drawing
                                        pendingRedraw = false;
                                        // Delayed redraw: the wait can end early on wakeWorker,
                                        // and the repaint happens either way.
                                        repaintLock.wait(500);
                                        repaintAll();
                                    } else if (pendingFastBarRedraw) {
                                        // Bottom Bar Fast Delayed Drawing
                                        repaintLock.wait(500);
                                        pendingFastBarRedraw = false;
                                        // Bar region is the bottom Layout.barHeight rows across
                                        // the full width.
                                        markDirty(0, bounds.height - Layout.barHeight, bounds.width, Layout.barHeight);
                                    } else if (pendingSlowRedraw) {
                                        // Full Screen Slow Delayed Drawing
                                        repaintLock.wait(2000);
                                        pendingSlowRedraw = false;
                                        repaintAll();
                                    } else if (pendingSlowBarRedraw) {
                                        // Bottom Bar Slow Delayed Drawing
                                        repaintLock.wait(2000);
                                        pendingSlowBarRedraw = false;
                                        markDirty(0, bounds.height - Layout.barHeight, bounds.width, Layout.barHeight);
                                    } else {
                                        // wait until woken
                                        repaintLock.wait();
                                    }
                                }
                            }
                        } catch (InterruptedException ie) {
                        }
                    }
                }

            } catch (Throwable r) {
            }
        }
    }

    /**
     * Adds the given area to the pending dirty area, clipped to the canvas bounds,
     * and wakes the worker thread.
     * @param x x
     * @param y y
     * @param w w
     * @param h h
     */
    public final void markDirty(int x, int y, int w, int h)
    {
        Rect merged;
        synchronized (repaintLock) {
            // The current dirty area is merged with the new one and clipped to bounds; a null result
            // leaves the pending area unchanged.
            if (null != (merged = ByteUtil.mergeRect(new Rect(dirtyX, dirtyY, dirtyWidth, dirtyHeight),
                    new Rect(x, y, w, h), bounds))) {
                dirtyX = merged.left;
                dirtyY = merged.top;
                dirtyWidth = merged.width;
                dirtyHeight = merged.height;
            }
        }
        wakeWorker();
    }

    /**
     * block here until first canvas area is received from phone
     */
    public final void waitForReady()
    {
        synchronized (paintLock) {
            try {
                // Loops on the flag so spurious wakeups and notifications that arrive early are
                // handled; an interrupt gives up waiting.
                while (!ready) {
                    paintLock.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Updates the canvas bounds when the width changes and lets the current panel lay itself out again.
     */
    protected final void sizeChanged(int w, int h)
    {
        // do nothing UNLESS already set up
        if (bounds.width > 0 && bounds.width != w) {
            bounds.width = w;
            bounds.height = h;
            currentPanel.layout(); // redefine the panel layout
        }
    }

    // ========================================= BEGIN SCREENSHOT FUNCTIONS ====================================================



    private String buildTimestamp()
    {
        StringBuffer buf;
        int part;
        final Calendar cal;

        buf = new StringBuffer();
        cal = java.util.Calendar.getInstance();

        // Get Hour
        part = cal.get(java.util.Calendar.HOUR_OF_DAY);
        if (part <= 9) {
            buf.append('0');
        }
        buf.append(part);
        // Get Minute
        part = cal.get(java.util.Calendar.MINUTE);
        if (part <= 9) {
            buf.append('0');
        }
        buf.append(part);
        // Get Second
        part = cal.get(java.util.Calendar.SECOND);
        if (part <= 9) {
            buf.append('0');
        }
        buf.append(part);
        return buf.toString();
    }

    /**
     * Take screenshot and write out an image to memory card,
     * as BMP, JPEG or PNG depending on the setting.
     *
     * @param img the image
     * @param fileName not used; the file name is built from the current time
     */
    protected void saveScreenshot(final Image img, final String fileName)
    {
        if (Integer.parseInt(StringTable.settings[15]) == 0) { // save as BMP
            String folder = StringTable.settings[16];
            try {
                // Creates the folder if it is missing; a failure here drops the screenshot without
                // any report.
                FileConnection fc = (FileConnection) Connector.open("file:///" + folder, Connector.READ_WRITE);
                if (!fc.exists()) {
                    fc.mkdir();
                }
                final byte b[];
                // Names files by second only, so two screenshots in the same second replace each
                // other.
                FileConnection fso = (FileConnection) Connector.open("file:///" + folder + "ScreenShot-" + buildTimestamp() + ".bmp");
                if (!fso.exists()) {
                    fso.create();
                } else {
                    // overwrite an existing file
                    fso.delete();
                    fso.create();
                }
                if (fso.canWrite()) {
                    OutputStream os = null;
                    os = fso.openDataOutputStream();
                    b = BmpWriter.encode(img);
                    os.write(b);
                    os.flush();
                    os.close();
                    fso.close();
                } else {
                    throw new IOException();
                }
            } catch (Throwable t) {
                // should normally be 'IOException' for storage error or 'SecurityException'
            }
        }
        if (Integer.parseInt(StringTable.settings[15]) == 1) { // save as JPEG
            String folder = StringTable.settings[16];
            try {
                FileConnection fc = (FileConnection) Connector.open("file:///" + folder, Connector.READ_WRITE);
                if (!fc.exists()) {
                    fc.mkdir();
                }
                final OutputStream os;
                FileConnection fso = (FileConnection) Connector.open("file:///" + folder + "ScreenShot-" + buildTimestamp() + ".jpg");
                if (!fso.exists()) {
                    fso.create();
                } else {
                    // overwrite an existing file
                    fso.delete();
                    fso.create();
                }
                if (fso.canWrite()) {
                    os = fso.openDataOutputStream();
                    // The JpegWriter constructor writes the image to os at quality 100.
                    new JpegWriter(img, 100, os);
                    os.flush();
                    os.close();
                    fso.close();
                } else {
                    throw new IOException();
                }
            } catch (Throwable t) {
                // should normally be 'IOException' for storage error or 'SecurityException'
            }
        }
        if (Integer.parseInt(StringTable.settings[15]) == 2) { // save as PNG
            String folder = StringTable.settings[16];
            try {
                FileConnection fc = (FileConnection) Connector.open("file:///" + folder, Connector.READ_WRITE);
                if (!fc.exists()) {
                    fc.mkdir();
                }
                FileConnection fso = (FileConnection) Connector.open("file:///" + folder + "ScreenShot-" + buildTimestamp() + ".png");
                if (!fso.exists()) {
                    fso.create();
                } else {
                    // overwrite an existing file
                    fso.delete();
                    fso.create();
                }
                if (fso.canWrite()) {
                    final byte[] b;
                    final OutputStream os;
                    os = fso.openDataOutputStream();
                    // The false argument is passed on to PngWriter unchanged.
                    b = PngWriter.encode(img, false);
                    os.write(b, 0, b.length);
                    os.flush();
                    os.close();
                    fso.close();
                } else {
                    throw new IOException();
                }
            } catch (Throwable t) {
                // should normally be 'IOException' for storage error or 'SecurityException'
            }
        }
    }

    static String timestampOf(GameCanvas canvas)
    {
        return canvas.buildTimestamp();
    }

}

// ========================================= END SCREENSHOT FUNCTIONS ====================================================
