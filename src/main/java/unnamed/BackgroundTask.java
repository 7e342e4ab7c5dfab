package unnamed;

/**
 * The network probe started by {@link FetchQueue#startNetworkCheck(boolean)}. It tries the
 * network modes in turn (direct first, or the gateway first when the flag is set); the first mode
 * that gets an answer is stored and marks the network as ready.
 */
final class BackgroundTask implements Runnable {

    private final FetchQueue owner;

    /**
     * Must not be null, because run unboxes it before the first probe.
     */
    private final Boolean gatewayFirst;

    BackgroundTask(FetchQueue owner, Boolean gatewayFirst) {
        this.owner = owner;
        this.gatewayFirst = gatewayFirst;
    }

    public final void run() {
        try {
            // Mode 1 is tried first unless the flag asks for 2. The retry uses the other mode from
            // toggleMode, so at most two probes run.
            int first = gatewayFirst.booleanValue() ? 2 : 1;
            int mode = first;
            boolean ok = FetchQueue.runConnectionTest(owner, mode);
            if (!ok) {
                mode = FetchQueue.toggleMode(first);
                ok = FetchQueue.runConnectionTest(owner, mode);
            }
            if (ok) {
                FetchQueue.applyMode(owner, mode);
                FetchQueue.setSavedMode(mode);
                FetchQueue.setNetworkReady(true);
            }
        } finally {
            // In finally so the pending check is cleared even when a probe fails or throws; only a
            // success changes the mode.
            synchronized (FetchQueue.getLock()) {
                FetchQueue.clearPending(false);
            }
        }
    }
}
