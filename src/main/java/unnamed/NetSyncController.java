/*
 * Sends lite-protocol requests whose contents depend on a mode bitmask and applies each decoded
 * reply to shared BrowserConfig fields and SettingsStore records. sendRequest saves the mode in
 * requestMode, and onResult later reads that field to pick the handlers, so a newer send changes
 * how a pending reply is handled. Starting from mode 37, the flags set by the handlers chain the
 * replies: a 37 reply requests 192, a 192 reply requests 10, and a 10 reply may call fetchNews. A
 * bit 1 reply with a non-empty ipList first sends 16, whose reply sends 37 again. News replies are
 * recognized by their payload key, not by mode.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Gets replies through the ResultListener callbacks: onResult handles decoded packets,
 * onResultText shows an update error or resets initStage, and onResultList ignores its input.
 */
public final class NetSyncController implements ResultListener {

    private final FetchQueue network;
    private final GameCanvas displayCanvas;
    private final BrowserMenu screens;
    private final SettingsStore prefs = SettingsStore.getInstance();
    public static NetSyncController instance;

    /**
     * Mode of the most recent sendRequest call. onResult tests its bits, and showUpdateError and
     * onResultText compare it to 2.
     */
    private int requestMode;
    /**
     * Set at the start of every onResult call so that applyResponse can read the request's
     * language and storeResult flag.
     */
    private HttpRequest currentRequest;
    /**
     * Holds the reply's pageUrl after an optional or mandatory update reply. It is null after a
     * no-update reply, after an error on an explicit check, or after clearUpdateUrl.
     */
    public String updateUrl;
    /**
     * Reset to false on every successful update-check reply and set to true only when the reply's
     * mode is 2.
     */
    public boolean mandatory;

    public NetSyncController(GameCanvas gameCanvas, FetchQueue fetchQueue, BrowserMenu browserMenu) {
        displayCanvas = gameCanvas;
        network = fetchQueue;
        screens = browserMenu;
        // Registers with the queue under id 2, so replies for this controller arrive through
        // onResult.
        network.addListener((byte) 2, this);
    }

    /**
     * Attaches the pending items and the entries derived from them to the
     * request (mode 0x10).
     */
    private static void encodeSavedItems(LiteReq req) {
        // Converts each pending byte array with buildFontData in list order, so optionList index i
        // matches itemList index i. In the shown code mode 16 is sent only after pendingList has
        // been set to a non-empty list.
        Vector fontData = new Vector();
        for (int i = 0; i < BrowserConfig.pendingList.size(); i++) {
            byte[] data = (byte[]) BrowserConfig.pendingList.elementAt(i);
            fontData.addElement(BrowserConfig.buildFontData(data));
        }
        req.itemList = BrowserConfig.pendingList;
        req.optionList = fontData;
    }

    /**
     * Handle the payload of a successful response for the current request.
     * The flag indicates whether a fetched page should be stored.
     */
    private void applyResponse(int statusCode, LiteResponse res, boolean store) {
        // onResult passes retCode 0 with a non-null response. Any other pair leaves all stored
        // state unchanged.
        if (statusCode != 0 || res == null) {
            return;
        }
        if (res.paramCount != 0) {
            // The record is stored only when the language is 1 or 11, but the kind check below
            // reads the record stored before this response.
            byte[] stored = null;
            byte[] previous = null;
            if (LanguageSettings.language == 1) {
                previous = SettingsStore.homepage().getBytes(65566);
            } else if (LanguageSettings.language == 11) {
                previous = SettingsStore.homepage().getBytes(65567);
            }
            // Used here as an output buffer: the map is written under tag 0 and the count under
            // tag 1, and fillRequestFields later reads tag 1 back.
            JceInputStream out = new JceInputStream();
            if (res.paramMap != null && res.paramMap.size() != 0) {
                // If encoding or the put fails, nothing is stored, but the kind comparison below
                // still runs.
                try {
                    out.write(res.paramMap, 0);
                    out.write(res.paramCount, 1);
                    stored = out.toByteArray();
                    if (LanguageSettings.language == 1) {
                        SettingsStore.homepage().putBytes(65566, stored);
                    } else if (LanguageSettings.language == 11) {
                        SettingsStore.homepage().putBytes(65567, stored);
                    }
                } catch (Exception e) {
                }
                int prevKind = 0;
                if (previous != null) {
                    JceInputStream in = new JceInputStream(previous, 0);
                    try {
                        // Reads the kind stored before at tag 1. No stored record leaves prevKind
                        // zero, which counts as a new kind.
                        prevKind = (int) in.readInt(1, false);
                    } catch (IOException e) {
                    }
                }
                // Example: if the old record held kind 3 and the reply brings 5, the images are
                // stored. If it brings 3 again, they are skipped. A count of -1 never stores them.
                if (res.paramCount != -1 && (prevKind == 0 || prevKind != res.paramCount)) {
                    BrowserMenu.storeHomepageImages(res.paramMap);
                }
            }
        }
        // The language picks the record: 11 uses one key and any other language uses the other.
        // The paramMap record, by contrast, is kept only for languages 1 and 11.
        if (res.valueMap.size() > 0) {
            try {
                JceInputStream out = new JceInputStream();
                out.write(res.valueMap, 0);
                out.write(res.valueCount, 1);
                byte[] data = out.toByteArray();
                if (LanguageSettings.language == 11) {
                    SettingsStore.getInstance().putBytes(65571, data);
                } else {
                    SettingsStore.getInstance().putBytes(65570, data);
                }
                // Unlike the paramMap images, these are stored on every non-empty valueMap, with
                // no kind comparison.
                BrowserMenu.storeHomepageImages(res.valueMap);
            } catch (IOException e) {
            }
        }
        // The payload loads as the homepage only when its name differs from the current start page
        // and is non-empty. The request's language must also still equal the current one, so a
        // reply that arrives after a language switch is not shown.
        if (res.reason != null
                && !res.reason.equals(BrowserConfig.startPageName)
                && res.payload != null
                && res.payload.length > 0
                && currentRequest.language == LanguageSettings.language) {
            if (store) {
                BrowserConfig.savePageData((byte) 0, res.payload, res.reason);
            }
            screens.loadHomePage(res.payload);
        }
        // tagList is read in step with versionList and needs at least as many entries. Otherwise
        // the index error ends onResult's handling through its catch.
        if (res.versionList != null && res.versionList.size() > 0) {
            int count = res.versionList.size();
            String[] keys = new String[count];
            String[] urls = new String[count];
            for (int i = 0; i < count; i++) {
                keys[i] = (String) res.tagList.elementAt(i);
                urls[i] = (String) res.versionList.elementAt(i);
                if (!urls[i].startsWith("http://")) {
                    urls[i] = "http://" + urls[i];
                }
            }
            String langCode = null;
            // Language 11 maps to config key "12" and every other language to "11".
            switch (LanguageSettings.language) {
                case 11:
                    langCode = "12";
                    break;
                default:
                    langCode = "11";
                    break;
            }
            BrowserConfig.putConfig(langCode, keys, urls, false);
            BrowserConfig.saveConfig();
            BrowserConfig.getNames(String.valueOf(res.status));
        }
        boolean saved;
        // The assignment inside the condition runs only when the list is non-empty. The page
        // number and soft-key labels are updated only if putList reports success.
        if (res.cookieList != null && res.cookieList.size() > 0 && (saved = prefs.putList(524296, res.cookieList))) {
            prefs.putInt(524295, res.pageNo);
            BrowserConfig.setSoftKeyLabels(res.cookieList);
        }

        // A revisionA of -1 means the reply carries no config update. The two revision values
        // saved here are read back by fillRequestFields as batteryLevel and signalStrength.
        if (res.revisionA != -1 && res.domainList != null) {
            prefs.putInt(524297, res.revisionB);
            prefs.putInt(524319, res.revisionC);
            BrowserConfig.applyConfig(res.revisionA, res.domainList);
        }
        // Runs even when every section above was skipped.
        prefs.flush();
    }

    /**
     * Entry point for all inbound network responses from the FetchQueue.
     * Parses the wup packet and routes per the request mode bits.
     */
    public final void onResult(HttpRequest request) {
        // Stored before any parsing so that applyResponse sees this reply's request, even if an
        // earlier reply is still being handled in this object.
        currentRequest = request;
        byte[] buf;
        // A buffer shorter than four bytes cannot hold the length prefix.
        if ((buf = request.readAll()) == null || buf.length < 4) {
            return;
        }
        try {
            // The prefix is read at offset 0 and the copy also starts at 0, so the length counts
            // the prefix bytes too. Example: with a 120-byte buffer and a prefix of 100, the first
            // 100 bytes are decoded and the last 20 are ignored.
            int length = FormParser.readInt(buf, 0);
            if (length < 0 || length > buf.length) {
                return;
            }
            byte data[] = new byte[length];
            System.arraycopy(buf, 0, data, 0, length);
            WupRequestPacket pkt = new WupRequestPacket();
            pkt.decode(data);
            // The return code sits under the empty key. get takes a prototype object of the type
            // to decode into.
            Integer returnCode = (Integer) pkt.get(new Integer(-1), "");
            int retCode = 0;
            LiteResponse handled = null;
            // Only a zero return code goes on to decoding. Anything else leaves handled null,
            // which resets initStage below.
            if (returnCode != null && returnCode.intValue() == 0) {
                retCode = returnCode.intValue();
                handled = (LiteResponse) pkt.get(new LiteResponse(), "stLiteRsp");
                if (handled == null) {
                    // No lite response was found, so the packet is tried as a news reply. A news
                    // reply always returns from this block, so it never reaches the mode handlers.
                    NewsResponse newsResponse = (NewsResponse) pkt.get(new NewsResponse(), "stFBNewsRsp");
                    if (newsResponse != null) {
                        try {
                            // Any code other than 200 clears drafts and the session and stops
                            // handling.
                            if (newsResponse.code != 200) {
                                BrowserConfig.resetDrafts();
                                BrowserConfig.resetSession();
                                return;
                            }
                            // The check-in value is compared case-insensitively with the stored
                            // one. When nothing is stored yet, neither the flag nor the record
                            // changes.
                            char[] strCheckIn = SettingsStore.getInstance().readChars(524365);
                            if (strCheckIn != null) {
                                String sCheckIn = new String(strCheckIn);
                                if (!sCheckIn.equalsIgnoreCase(newsResponse.checkIn)) {
                                    BrowserConfig.newCheckIn = true;
                                    SettingsStore.getInstance().putChars(524365, newsResponse.checkIn.toCharArray());
                                }
                            }
                            char[] strMsg = SettingsStore.getInstance().readChars(524366);
                            if (strMsg != null) {
                                String sMsg = new String(strMsg);
                                if (!sMsg.equalsIgnoreCase(newsResponse.message)) {
                                    BrowserConfig.newMessage = true;
                                    SettingsStore.getInstance().putChars(524366, newsResponse.message.toCharArray());
                                }
                            }
                            // The count and the marker are stored on every 200 reply, whether or
                            // not anything changed.
                            BrowserConfig.pendingCount = newsResponse.count;
                            SettingsStore.getInstance().putChars(524363, newsResponse.marker.toCharArray());
                            // The visible page is refreshed only when something new arrived.
                            if (BrowserConfig.newCheckIn || BrowserConfig.newMessage || BrowserConfig.pendingCount > 0) {
                                resetView();
                            }
                        } catch (Exception e) {
                            return;
                        }
                        return;
                    }
                }
            }
            // Neither response type decoded, so startup goes back to stage 0 and no handler runs.
            if (handled == null) {
                BrowserConfig.initStage = 0;
                return;
            }

            // Bit 1 carries session setup: guid, nickname, clock offset, server URL lists and
            // three byte tables.
            if ((requestMode & 1) == 1 && retCode == 0 && handled != null) {
                BrowserConfig.setGuid(handled.cookie);
                String nickRaw = ByteUtil.decodeUtf8(handled.sessionKey, 0,
                        handled.sessionKey.length);
                if (nickRaw != null && nickRaw.length() != 0) {
                    BrowserConfig.setUserNickname(nickRaw);
                    prefs.putChars(65540, nickRaw.toCharArray());
                }
                // serverTime is treated as seconds. startTime holds the local clock minus server
                // time, so server time equals currentTimeMillis minus startTime. Example: a local
                // clock of 1,000,500 ms and a serverTime of 900 give startTime 100,500.
                long now = (long) handled.serverTime * 1000L;
                BrowserConfig.startTime = System.currentTimeMillis() - now;
                prefs.putLong(524307, BrowserConfig.startTime);
                // The "9" list is stored under the key that sendRequest and fetchNews later pass
                // to getServerUrl.
                BrowserConfig.setUrls("9", handled.urlList);
                BrowserConfig.setUrls("10", handled.hostList);
                prefs.flush();
                // Each table replaces its fontWidths slot and its record only when it is
                // non-empty. An empty or null table keeps the previous value.
                if (handled.md5Digest != null && handled.md5Digest.length > 0) {
                    BrowserConfig.fontWidths[0] = handled.md5Digest;
                    prefs.putBytes(
                            524303,
                            handled.md5Digest);
                }
                if (handled.sigBytes != null && handled.sigBytes.length > 0) {
                    BrowserConfig.fontWidths[1] = handled.sigBytes;
                    prefs.putBytes(
                            524304,
                            handled.sigBytes);
                }
                if (handled.extraBytes != null && handled.extraBytes.length > 0) {
                    BrowserConfig.fontWidths[2] = handled.extraBytes;
                    prefs.putBytes(
                            524305,
                            handled.extraBytes);
                }
                // The help page opens only while the record reads 0. It is set to 1 right after,
                // so this happens once.
                if (0 == prefs.getInt(524308)) {
                    String helpTitle = LanguageSettings.translate("qtj_mi_help")
                            + LanguageSettings.translate("qtj_page");
                    screens.openPageWithText(0, helpTitle, BrowserConfig.getHelpUrl());
                    prefs.putInt(524308, 1);
                }
                // A non-empty ipList is sent first as mode 16. The return skips every other bit of
                // this reply, including bit 4 of mode 37. The mode 16 reply later calls
                // openMainPage.
                if (handled.ipList != null
                        && handled.ipList.size() > 0) {
                    BrowserConfig.pendingList = handled.ipList;
                    BrowserConfig.flagRequested = false;
                    sendRequest(16);
                    return;
                }
            }
            // storeResult is false for modes with bit 1, so a mode 37 reply loads the homepage
            // without saving it.
            if ((requestMode & 4) == 4) {
                // storeResult is set for every request except those with bit 1, so the fetched page
                // is stored only for those requests.
                applyResponse(retCode, handled, currentRequest.storeResult);
                // flagRequested is set while flagAborted and flagRetry stay as they are, which
                // normally steers the dispatch at the end to openFeedPage.
                BrowserConfig.flagCancelled = true;
                BrowserConfig.flagRequested = true;
                BrowserConfig.sendCount = 0;
                BrowserConfig.sendLimit = 1;
                // The other record is written as 1 by the bit 2 handler below. This one is
                // therefore set only on a bit 4 reply that comes after an update-check reply.
                if (1 != SettingsStore.getInstance().getInt(524361)
                        && 1 == SettingsStore.getInstance().getInt(524360)) {
                    SettingsStore.getInstance().putInt(524361, 1);
                }
            }

            if ((requestMode & 128) == 128) {
                // The result of applyRules is ignored. It runs before bit 64 so that the tips
                // handler and the homepage reload see the updated rules.
                applyRules(handled);
            }
            if ((requestMode & 64) == 64) {
                saveFavorites(handled);
                screens.reloadHomePage();
                // flagAborted moves the end-of-method dispatch from the feed page to the list
                // page.
                BrowserConfig.flagAborted = true;
                BrowserConfig.sendCount = 0;
                BrowserConfig.sendLimit = 1;
            }
            // Handles the reply to the pending-items send. openMainPage sets requestMode to 37, so
            // the bit checks below read 37 during this call.
            if ((requestMode & 16) == 16 && retCode == 0) {
                if (BrowserConfig.pendingList != null) {
                    BrowserConfig.pendingList.removeAllElements();
                    BrowserConfig.pendingList = null;
                }
                BrowserConfig.clearPageData();
                BrowserConfig.flagCancelled = true;
                openMainPage();
            }
            // Setting flagRetry and initStage 2 marks the update step as done. It also enables the
            // news fetch in the dispatch below.
            if ((requestMode & 2) == 2) {
                BrowserConfig.flagRetry = true;
                BrowserConfig.initStage = 2;
                BrowserConfig.sendCount = 0;
                BrowserConfig.sendLimit = 1;
                SettingsStore.getInstance().putInt(524360, 1);
                if (retCode == 0 && handled != null) {
                    boolean explicitCheck = false;
                    // explicitCheck is true only for a user's own update check (mode 2 alone). Mode 3 then
                    // counts as an optional update for that check, and as no update otherwise.
                    if (requestMode == 2) {
                        explicitCheck = true;
                    }
                    // Reply modes map as follows: 0 means no update, 1 an optional update and 2 a
                    // mandatory update. Any other value shows an error, but only on an explicit
                    // check.
                    mandatory = false;
                    if (3 == handled.mode) {
                        if (explicitCheck) {
                            handled.mode = 1;
                        } else {
                            handled.mode = 0;
                        }
                    }
                    if (handled.mode == 0) {
                        updateUrl = null;
                        if (explicitCheck) {
                            screens.showDialog(LanguageSettings.translate("qtj_chkupdt_latest"), 1, BrowserMenu.alertTypeError);
                        }
                    } else if (handled.mode == 1) {
                        updateUrl = handled.pageUrl;
                        screens.showDialog(handled.title, 1, BrowserMenu.optionalUpdateDialogId);
                    } else if (handled.mode == 2) {
                        mandatory = true;
                        updateUrl = handled.pageUrl;
                        screens.showDialog(handled.title, 1, BrowserMenu.mandatoryUpdateDialogId);
                    } else if (explicitCheck) {
                        showUpdateError();
                    }
                    ((Canvas) displayCanvas).repaint();
                } else {
                    showUpdateError();
                }
            }
            // Bit 8 keeps the reply's ticket. The inline flag depends on free record-store space,
            // heap size and ticket length.
            if ((requestMode & 8) == 8) {
                int ticketLength = 0;
                if (handled.ticket != null) {
                    ticketLength = handled.ticket.length;
                }
                if (ticketLength > 0) {
                    int iWidth = ((Displayable) displayCanvas).getWidth();
                    int iHeight = ((Displayable) displayCanvas).getHeight();
                    int area = iWidth * iHeight;
                    int freeRms = prefs.getFreeMemory();
                    long totalHeap = Runtime.getRuntime().totalMemory();
                    boolean inline = false;
                    // Example: with 100,000 bytes of free store, a heap of 1,000,000 and a
                    // 25,000-byte ticket, the first test passes and the ticket is at most 30,720
                    // bytes, so it is stored inline. A 40,000-byte ticket gives false.
                    if (freeRms - 30720 > ticketLength
                            && (totalHeap >= 819200L || ByteUtil.hasEnoughHeap())) {
                        if (area <= 76800 && ticketLength <= 20480) {
                            inline = true;
                        } else if (ticketLength <= 30720) {
                            inline = true;
                        }
                    }
                    BrowserConfig.savePending(handled, inline);
                }
            }
            // The three flags pick the next startup step: requested alone leads to the feed
            // request, adding aborted leads to the list request, and adding retry leads to the
            // news fetch when the stored setting allows it.
            if (BrowserConfig.flagRequested && !BrowserConfig.flagAborted && !BrowserConfig.flagRetry) {
                openFeedPage();
            } else if (BrowserConfig.flagRequested && BrowserConfig.flagAborted && !BrowserConfig.flagRetry) {
                openListPage();
            } else if (BrowserConfig.flagRequested && BrowserConfig.flagAborted && BrowserConfig.flagRetry && SettingsStore.getInstance().getBoolean(524362)) {
                fetchNews();
            }
            // Reached only when handling completes. Early returns and exceptions skip it.
            displayCanvas.wakeWorker();
        } catch (Exception exception) {
            return;
        }
    }

    public final void resetView() {
        try {
            // Only the screen at index 0 is refreshed. Any failure is ignored.
            BrowserScreen screen = screens.pageStack.getItem(0);
            if (screen != null) {
                screen.browserPage.setNeedsRefresh(true);
                BrowserPage.flushDisplay();
                screen.browserPage.host.refresh();
            }
        } catch (Exception exception) {
            return;
        }
    }

    private void fillRequestFields(LiteReq req) {
        try {
            req.retryCount = 3;
            // Twice the number of characters that fit in the display width minus one. Example:
            // width 240 and character width 12 give 239/12 = 19, so 38. Results above 127 wrap
            // when cast to byte.
            req.sequence = (byte) (2
                    * ((BrowserConfig.displayWidth - 1) / BrowserConfig
                    .getCharWidth(0)));
            // Loads the start page before reading its name, so the model reflects the stored
            // value.
            BrowserConfig.loadStartPage();
            if (BrowserConfig.startPageName != null
                    && BrowserConfig.startPageName.length() > 0) {
                req.model = BrowserConfig.startPageName;
            } else {
                req.model = "";
            }
            req.screenWidth = BrowserConfig.displayWidth;
            req.screenHeight = BrowserConfig.displayHeight;
            req.fontSize = BrowserConfig
                    .getCharWidth(0);
            req.densityFlag = BrowserConfig.retryCount;
            req.capabilityData = BrowserConfig
                    .getFontWidths((byte) 0);
            req.networkType = 5;
            req.lac = 1;
            // A missing value comes back as -1 and is sent as 0. mnc reads the record where
            // applyResponse saves pageNo.
            req.mcc = BrowserConfig.getStoredMcc();
            if (-1 == req.mcc) {
                req.mcc = 0;
            }
            req.mnc = prefs.getInt(524295);
            if (-1 == req.mnc) {
                req.mnc = 0;
            }
            req.batteryLevel = prefs.getInt(524297);
            if (req.batteryLevel == -1) {
                req.batteryLevel = 0;
            }

            // 21 bytes: positions 0, 6 to 11 and 20 are 1, and all others are 0.
            req.wifiData = new byte[21];
            req.wifiData[0] = 1;
            for (int i = 6; i <= 11; i++) {
                req.wifiData[i] = 1;
            }
            req.wifiData[20] = 1;
            // Sent as read, with no -1 check, unlike the two values above.
            req.signalStrength = prefs.getInt(524319);
            byte[] data;
            // Language 11 reads its own record and every other language reads the other one.
            // applyResponse writes that other record only while the language is 1.
            if (LanguageSettings.language == 11) {
                data = SettingsStore.homepage().getBytes(
                    65567);
            } else {
                data = SettingsStore.homepage()
                        .getBytes(65566);
            }

            if (data != null) {
                JceInputStream in = new JceInputStream(data, 0);
                // Reads the kind saved by applyResponse at tag 1. A zero kind leaves pageSize at
                // its default.
                int storedKind = (int) in.readInt(1, false);
                if (storedKind != 0) {
                    req.pageSize = storedKind;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds and dispatches a lite-protocol request. The request mode determines
     * which fields are populated; fields not relevant to the current mode are
     * left as empty defaults.
     */
    public final void sendRequest(int mode) {
        try {
            // Set before the request is built, so requestMode changes even when the build or the
            // send fails.
            requestMode = mode;

            LiteReq liteReq = new LiteReq();
            liteReq.flags = mode;
            liteReq.token = BrowserConfig.getGuidBytes();
            liteReq.deviceId = BrowserConfig.qua;
            liteReq.platform = BrowserConfig.getAppInfo();
            liteReq.refererUrl = BrowserConfig.getChannel();
            liteReq.clientType = BrowserConfig.sessionLimit;
            liteReq.needAck = BrowserConfig.hasRmsVersion;
            liteReq.sourceTag = BrowserConfig.getUserAgent();
            liteReq.language = LanguageSettings.language;
            // Each guid byte is followed by a random byte before encryption. Example: guid bytes
            // [a, b] become [a, r1, b, r2].
            if ((mode & 1) == 1) {
                try {
                    Random rng = new Random();
                    byte[] scrambled = new byte[BrowserConfig.guidBytes.length << 1];
                    for (int i = 0; i < BrowserConfig.guidBytes.length; i++) {
                        scrambled[i << 1] = BrowserConfig.guidBytes[i];
                        scrambled[(i << 1) + 1] = (byte) Math.abs(rng.nextInt());
                    }
                    liteReq.payload = new Cipher().encrypt(scrambled, BrowserConfig.deviceKey);
                    liteReq.resultCode = 0;
                    liteReq.itemList = BrowserConfig.fontTables;
                } catch (Exception e) {
                }
            }
            if ((mode & 4) == 4) {
                fillRequestFields(liteReq);
            }
            if ((mode & 8) == 8) {
                try {
                    liteReq.screenWidth = BrowserConfig.displayWidth;
                    liteReq.screenHeight = BrowserConfig.displayHeight;
                    LiteResponse pendingTask = BrowserConfig.getPendingTask();
                    if (pendingTask != null) {
                        liteReq.model = pendingTask.nickname;
                        liteReq.manufacturer = pendingTask.account;
                    }
                } catch (Exception e) {
                }
            }
            // Example: with night mode 1, language 1 and counters "a=1", the result is
            // "nightmode=1&multi_lang=0&a=1". Blank counters add no "&". Languages other than 1
            // and 11 add no multi_lang part.
            if ((mode & 0x20) == 0x20) {
                String tail;
                StringBuffer opBuf = new StringBuffer();
                int nightMode = SettingsStore.getInstance().getInt(65538);
                opBuf.append("nightmode=").append(nightMode);
                if (LanguageSettings.language == 1) {
                    opBuf.append("&multi_lang=").append(0);
                } else if (LanguageSettings.language == 11) {
                    opBuf.append("&multi_lang=").append(1);
                }
                tail = BrowserMenu.readCounters();
                if (!tail.trim().equals("")) {
                    opBuf.append("&").append(tail);
                }
                liteReq.operator = opBuf.toString();
                String hist = BrowserMenu.loadRecentHistory();
                // History is attached and then cleared only when upload is enabled. Otherwise it
                // is kept for a later send.
                if (BrowserConfig.uploadEnabled) {
                    liteReq.remark = hist;
                    BrowserMenu.recentHistory.clear();
                    BrowserMenu.saveRecentHistory();
                }
                BrowserMenu.saveCounters();
            }
            if ((mode & 0x10) == 0x10) {
                encodeSavedItems(liteReq);
            }
            if ((mode & 0x40) == 0x40) {
                liteReq.mode = BrowserConfig.tipCount;
            }
            // Each name in recordList is matched by index with its cached string in extraRecords.
            if ((mode & 0x80) == 0x80) {
                liteReq.recordList.addElement("kjava_icons.zip");
                liteReq.recordList.addElement("browser.cfg");
                liteReq.extraRecords.addElement(BrowserConfig.getCachedString("kjava_icons.zip"));
                liteReq.extraRecords.addElement(BrowserConfig.getCachedString("browser.cfg"));
                if (liteReq.recordList.size() > 0) {
                    liteReq.groupId = 0;
                } else {
                    liteReq.groupId = 1;
                }
            }
            // The request is serialized, encrypted with the session token and wrapped as function
            // "getLite" on servant "lite" under key "cb".
            JceInputStream out = new JceInputStream();
            liteReq.writeTo(out);
            byte[] body = out.toByteArray();
            Cipher cipher = new Cipher();
            byte[] encrypted = cipher.encrypt(body, BrowserConfig.sessionToken);
            byte[] wire;
            if ((wire = encodeRequest(
                    "getLite", ByteUtil.getRequestId(),
                    "lite", "cb", encrypted)) != null
                    && wire.length > 0) {
                String tag = String.valueOf(ByteUtil.getRequestId());
                HttpRequest request = new HttpRequest(100,
                        BrowserConfig.getServerUrl("9"), wire);

                request.method = "POST";
                request.queuePosition = 5;
                request.putHeader("Content-Type", "text/xml");
                request.sendAuth = true;
                request.ready = true;
                request.requestId = tag;
                request.language = LanguageSettings.language;

                // Only requests without bit 1 get storeResult, and applyResponse uses that flag to
                // decide whether to store a fetched page.
                if ((mode & 1) != 1) {
                    request.storeResult = true;
                }
                // With no queue the request is silently dropped, although requestMode has already
                // changed.
                if (network != null) {
                    network.sendRequest(request);
                }
            }
        } catch (Exception exception) {
        }
    }

    /** Builds and sends the news request. */
    public final void fetchNews() {
        // flagPending is set before anything can fail. If the record read below is missing, the
        // String constructor throws, the trace is printed and nothing is sent.
        try {
            BrowserConfig.flagPending = true;
            BaseRequest req = new BaseRequest();
            req.requestType = 0;
            req.deviceId = new String(SettingsStore.getInstance().readChars(524364));
            req.userId = BrowserConfig.facebookAppId;
            req.sessionKey = "me";
            // The reply is matched in onResult by its news-response key. This send does not change
            // requestMode.
            byte[] body = encodeRequest("GetFBNews", ByteUtil.getRequestId(), "openid", "stReq", req);
            if (body != null && body.length > 0) {
                String requestId = String.valueOf(ByteUtil.getRequestId());
                HttpRequest request = new HttpRequest(100,
                        BrowserConfig.getServerUrl("9"), body);
                request.method = "POST";
                request.queuePosition = 5;
                request.putHeader("Content-Type", "text/xml");
                request.sendAuth = true;
                request.ready = true;
                request.requestId = requestId;
                request.language = LanguageSettings.language;
                if (network != null) {
                    network.sendRequest(request);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Sends an update-check request (mode 2). */
    public final void checkForUpdate() {
        // Mode 2 alone is the only mode that onResult treats as an explicit update check.
        sendRequest(2);
    }

    /**
     * Returns null on any encoding failure. Both callers send only a non-null, non-empty result.
     */
    private static byte[] encodeRequest(String funcName, int packetId,
                                        String serviceName, String key, Object value) {
        try {
            WupRequestPacket pkt = new WupRequestPacket();
            pkt.setFuncName(funcName);
            pkt.setRequestId(packetId);
            pkt.setServantName(serviceName);
            pkt.put(key, value);
            return pkt.encode();
        } catch (Exception ex) {
            return null;
        }
    }

    private void showUpdateError() {
        // Only an explicit check shows the error. For combined modes such as 10 the failure is
        // silent and updateUrl is kept.
        if (requestMode == 2) {
            screens.showDialog(LanguageSettings.translate("qtj_chkupdt_err"),
                    3,
                    BrowserMenu.alertTypeError);
            ((Canvas) displayCanvas).repaint();
            updateUrl = null;
        }
    }

    public final void clearUpdateUrl() {
        updateUrl = null;
    }

    public final void onResultText(int id, HttpRequest request, String text) {
        // An explicit update check shows the error. Any other mode drops startup back to stage 0.
        if (requestMode == 2) {
            showUpdateError();
        } else {
            BrowserConfig.initStage = 0;
        }
    }

    public final void onResultList(int id, HttpRequest request, Vector list) {
    }

    public final void openMainPage() {
        // Mode 37 combines bits 32, 4 and 1.
        BrowserConfig.initStage = 1;
        sendRequest(37);
    }

    public final void openFeedPage() {
        // Mode 192 combines bits 128 and 64.
        BrowserConfig.initStage = 1;
        sendRequest(192);
    }

    public final void openListPage() {
        // Mode 10 combines bits 8 and 2.
        BrowserConfig.initStage = 1;
        sendRequest(10);
    }

    private static void saveFavorites(LiteResponse response) {
        Vector urls = response.urlItems;
        Vector dataItems = response.dataItems;
        // A reply whose count equals the current tipCount changes nothing.
        if (BrowserConfig.tipCount != response.count) {
            try {
                // URLs and data items are interleaved, so dataItems needs at least as many entries
                // as urlItems. Example: [u1, u2] and [d1, d2] become [u1, d1, u2, d2], saved as
                // "u1\r\nd1\r\nu2\r\nd2\r\n".
                Vector lines = new Vector(urls.size() << 1);
                for (int i = 0; i < urls.size(); i++) {
                    lines.addElement(urls.elementAt(i));
                    lines.addElement(dataItems.elementAt(i));
                }

                BrowserConfig.tipLines = lines;
                BrowserConfig.tipCount = response.count;
                BrowserConfig.tipRepeat = 2;
                BrowserConfig.tipInterval = response.offset;
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < lines.size(); i++) {
                    sb.append(lines.elementAt(i));
                    sb.append("\r\n");
                }

                byte contentData[] = ByteUtil.encodeUtf8(sb.toString());
                boolean saved;
                // The in-memory tip fields are already set when this runs. A failed write of any
                // of the four records, or any exception, calls clearTips.
                switch (LanguageSettings.language) {
                    case 11:
                        saved = SettingsStore.getInstance().putBytes(
                                524347, contentData)
                                && SettingsStore.getInstance().putInt(
                                524348, BrowserConfig.tipCount)
                                && SettingsStore.getInstance().putInt(
                                524349, BrowserConfig.tipRepeat)
                                && SettingsStore.getInstance().putInt(
                                524359, BrowserConfig.tipInterval);
                        if (!saved) {
                            BrowserConfig.clearTips();
                            return;
                        }
                        break;

                    default:
                        saved = SettingsStore.getInstance().putBytes(
                                524344, contentData)
                                && SettingsStore.getInstance().putInt(
                                524345, BrowserConfig.tipCount)
                                && SettingsStore.getInstance().putInt(
                                524346, BrowserConfig.tipRepeat)
                                && SettingsStore.getInstance().putInt(
                                524358, BrowserConfig.tipInterval);
                        if (!saved) {
                            BrowserConfig.clearTips();
                        }
                        break;
                }
            } catch (Exception exception) {
                BrowserConfig.clearTips();
            }
        }
    }

    /**
     * Processes rule-driven resource entries from the response, caches them, and
     * triggers a re-render. Returns false when the lists don't match or
     * writing them fails.
     */
    private boolean applyRules(LiteResponse response) {
        int i;
        try {
            // When any of the three lists is null, caching is skipped but the refresh below still
            // runs and true is returned.
            if (response.rules != null && response.blobs != null
                    && response.hostRules != null) {
                // rules and blobs must be non-empty and equal in size. hostRules is read at the
                // same indexes and needs at least as many entries.
                if (response.rules.size() <= 0
                        || response.rules.size() != response.blobs.size()) {
                    return false;
                }
                for (i = 0; i < response.rules.size(); i++) {
                    String key = (String) response.rules.elementAt(i);
                    // keyNames, keyBlobs and keyValues stay aligned by index. A known key is
                    // replaced in place at its position, and a new key is appended to all three.
                    if (BrowserConfig.keyNames.contains(key)) {
                        int pos = BrowserConfig.keyNames.indexOf(key);
                        BrowserConfig.keyNames.setElementAt(
                                response.rules.elementAt(i), pos);
                        BrowserConfig.keyBlobs.setElementAt(
                                response.blobs.elementAt(i), pos);
                        BrowserConfig.keyValues.setElementAt(
                                response.hostRules.elementAt(i), pos);
                    } else {
                        BrowserConfig.keyNames.addElement(response.rules
                                .elementAt(i));
                        BrowserConfig.keyBlobs.addElement(response.blobs
                                .elementAt(i));
                        BrowserConfig.keyValues.addElement(response.hostRules
                                .elementAt(i));
                    }
                }

                JceInputStream out = new JceInputStream();
                out.write(response.rules, 0);
                out.write(response.blobs, 1);
                out.write(response.hostRules, 2);
                byte[] data = out.toByteArray();
                // Only languages 1 and 11 persist the rules. For other languages the update lives
                // in memory only.
                if (LanguageSettings.language == 1) {
                    SettingsStore.getInstance().putBytes(
                            65568, data);
                } else if (LanguageSettings.language == 11) {
                    SettingsStore.getInstance().putBytes(
                            65569, data);
                }
                String flagMsg = BrowserConfig.getCachedValue("browser.cfg");
                if (flagMsg != null) {
                    int fbidIndex = flagMsg.indexOf("APPID=");
                    if (fbidIndex != -1) {
                        // Takes exactly the 15 characters after "APPID=", so the cached text needs
                        // at least that many there.
                        BrowserConfig.facebookAppId = flagMsg.substring(fbidIndex + "APPID=".length(), fbidIndex + "APPID=".length() + 15);
                        BrowserConfig.resetDrafts();
                        BrowserConfig.resetSession();
                    }
                    int uploadIndex = flagMsg.indexOf("uploadurl=");
                    if (uploadIndex != -1) {
                        // Only the single character after "uploadurl=" counts: "1" enables upload
                        // and anything else disables it.
                        String flagStr = flagMsg.substring(uploadIndex + "uploadurl=".length(), uploadIndex + "uploadurl=".length() + 1);
                        if (flagStr.equals("1")) {
                            BrowserConfig.uploadEnabled = true;
                        } else {
                            BrowserConfig.uploadEnabled = false;
                        }
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }

        try {
            // Repaints only when a screen exists at index 0. A refresh failure still returns true.
            BrowserScreen screen = screens.pageStack.getItem(0);
            if (screen != null) {
                BrowserPage.flushDisplay();
                ((Canvas) displayCanvas).repaint();
            }
            return true;
        } catch (Exception exception1) {
            return true;
        }
    }
}
