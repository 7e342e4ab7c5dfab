package unnamed;

/**
 * Receives a page parsed from stored content (PageLoader.loadWithCallback).
 */
public interface PageCallback {

    /**
     * Receives the parsed page as one EventPayload.
     */
    void onResponse(EventPayload payload);
}
