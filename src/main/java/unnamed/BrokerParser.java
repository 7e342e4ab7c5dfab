/*
 * Turns a segmented binary response stream into HTTP request objects. The stream opens with a
 * length-prefixed transfer header, followed by content-info records, each trailed by that
 * content's bytes. parse walks these with a state machine whose state, byte positions and
 * unfinished tail live in fields between calls, so segments must be fed in stream order. Page
 * bytes are appended to a request passed in, each image becomes a new request, and cookie headers
 * from every record collect in one shared pair of vectors.
 */
package unnamed;

import java.util.Vector;

/**
 * Handles response splitting and parsing
 */

public final class BrokerParser
{

    /**
     * Collects the requests produced during one parse call; cleared at its start and turned into
     * the returned array at its end.
     */
    DataBuffer outputStack = new DataBuffer();
    /**
     * Values used: 2 waits for the transfer header, 3 reads the next content-info record, and 4, 5
     * and 6 consume page, image and skipped content.
     */
    byte state = 2; // HEADER
    /**
     * Bytes of the stream consumed so far, counted from the start of the transfer header; parse
     * stops once it passes totalOffset.
     */
    int streamPos;
    /**
     * Unconsumed tail of the previous segment, prepended to the next one when keepRemainder was
     * set.
     */
    byte[] pendingBytes;
    int bufPos; // next byte to read, offset in current buffer
    int totalOffset; // end of the transfer in the stream
    int partialLength; // number of bytes consumed in current content entry
    HttpRequest currentResponse; // current request being appended
    /**
     * Two parallel vectors, names at index 0 and values at index 1, holding every Set-Cookie and
     * Set-QCookie header seen by this parser; created on first use and added to by each later
     * header parse.
     */
    Vector[] cookieHeaders;
    /**
     * Decoded transfer header; its status field is added to the header length to give totalOffset.
     */
    BrokerTransferResponse brokerResponse;
    /**
     * Info record of the page content being appended in state 4; imageInfo and otherInfo play the
     * same role for states 5 and 6, and all three are kept across calls so content split over
     * segments can resume.
     */
    ContentInfo contentInfo;
    ContentInfo imageInfo;
    ContentInfo otherInfo;

    /**
     * Feeds one received segment into the stream state machine. Returns the requests produced by
     * this call, or null for an empty or null segment. An unfinished record is carried into the
     * next call only when keepRemainder is set.
     */
    public final Object[] parse(HttpRequest request, byte[] segment, int startOffset, int length, boolean keepRemainder)
    {
        // No field changes for a null or empty segment, so a held tail waits for the next
        // non-empty one.
        if (segment != null && length > 0)
        {
            // Cleared per call, so the returned array lists only requests touched by this segment.
            outputStack.clear();
            boolean close = false;
            try
            {
                byte[] buffer = segment;
                if (segment != null && length > 0)
                {
                    if (pendingBytes != null && pendingBytes.length > 0)
                    {
                        // Combine pending bytes from last invocation with newly read bytes
                        byte[] totalBuffer = new byte[length + pendingBytes.length];
                        System.arraycopy(pendingBytes, 0, totalBuffer, 0, pendingBytes.length);
                        System.arraycopy(segment, startOffset, totalBuffer, pendingBytes.length, length);
                        buffer = totalBuffer;
                        // Cleared so the same tail is not prepended twice; a new tail is saved
                        // below only if bytes remain.
                        pendingBytes = null;
                    }
                    else if (startOffset != 0 || length != segment.length)
                    {
                        // Strip unrelated bytes outside the segment
                        buffer = new byte[length];
                        System.arraycopy(segment, startOffset, buffer, 0, length);
                    }
                }
                // All offsets below are relative to the working buffer, which begins at the first
                // unconsumed byte: the old tail if there was one, else segment[startOffset].
                bufPos = 0;
                int bufLength = buffer.length;

                // The header is parsed only while state is 2; once it succeeds state becomes 3 and
                // the condition stops calling parseHeader. An incomplete header makes parseHeader
                // return true, ending the loop with bufPos 0, so the whole buffer becomes the tail
                // when keepRemainder is set.
                while (state != 2 || !(close = parseHeader(buffer)))
                {
                    if (state == 3)
                    {
                        // Still in content-reading initialization
                        ContentInfo nextContent = readContentInfo(buffer);
                        // An incomplete info record ends the loop with bufPos at its start and
                        // state still 3, leaving it for the next segment.
                        if (nextContent == null)
                        {
                            break;
                        }
                        // Kinds 0, 1 and 4 are appended to the page, 5 becomes an image request
                        // and every other kind is stepped over.
                        switch (nextContent.kind)
                        {
                            case 0:
                            case 1:
                            case 4:
                                state = 4;
                                contentInfo = nextContent;
                                // Parse content headers
                                if (contentInfo != null)
                                {
                                    // The parsed status code, or -2 for a malformed status line,
                                    // goes to the caller's request, and the non-cookie headers are
                                    // copied onto it.
                                    request.setStatus(parseResponseHeaders(contentInfo.headers, request));
                                    String browserUrl = request.getHeader("FileURL");
                                    // A non-empty FileURL header takes precedence: it switches the
                                    // request type to 54 and becomes the base URL; otherwise
                                    // CurUrl, if present and non-empty, sets the base URL.
                                    if (browserUrl != null && browserUrl.length() > 0)
                                    {

                                        request.requestType = 54;
                                        request.baseUrl = browserUrl;

                                    }
                                    else
                                    {

                                        String baseUrl = request.getHeader("CurUrl");
                                        if (baseUrl != null && baseUrl.length() > 0)
                                        {
                                            request.baseUrl = baseUrl;
                                        }
                                    }
                                }

                                break;
                            case 5: // image
                                state = 5;
                                imageInfo = nextContent;
                                break;
                                // Skipped types
                            default:
                                state = 6;
                                otherInfo = nextContent;
                                break;
                        }
                    }

                    if (state == 4)
                    {
                        // Append chunk of web page to response
                        int bufferLength = buffer.length;
                        int contentLength = contentInfo.length;
                        // Set only while empty, so page chunks keep going to the request first
                        // recorded here, also in later calls.
                        if (currentResponse == null)
                        {
                            currentResponse = request;
                        }

                        int fitLength;
                        // Example: contentLength 100, 30 bytes already taken and 50 left gives 80,
                        // so all 50 fit; with 90 left it gives 120, so only 70 are taken and the
                        // rest starts the next record.
                        if (bufferLength - bufPos + partialLength <= contentLength)
                        {
                            // Rest of the buffer belongs to this content
                            fitLength = bufferLength - bufPos;
                        }
                        else
                        {
                            // Finishing the content
                            fitLength = contentLength - partialLength;
                        }
                        partialLength += fitLength;
                        boolean streaming = true;
                        // streaming stays true for partial chunks and is false only for the chunk
                        // that completes the content, after which the next info record is read.
                        if (partialLength == contentLength)
                        {
                            // Content complete
                            streaming = false;
                            state = 3; // content initialized
                            partialLength = 0;

                        }
                        currentResponse.append(buffer, bufPos, fitLength, streaming);
                        // The request is listed once per call, however many chunks it got.
                        if (outputStack.indexOf(currentResponse) < 0)
                        {
                            outputStack.addObject(currentResponse);
                        }
                        // Both positions advance together; close is then true only when no byte of
                        // the buffer is left.
                        bufPos += fitLength;
                        streamPos += fitLength;
                        // Check completion
                        close = bufferLength - bufPos > 0 ? false : true;
                    }
                    else if (state == 5)
                    {
                        // Appending image to response
                        int streamLength = buffer.length;
                        ContentInfo currentContent = imageInfo;
                        int contentSize = currentContent.length;

                        // An image is taken only whole: with fewer than contentSize bytes left the
                        // loop stops with bufPos at the image's first byte and state 5 and
                        // imageInfo kept, so the next segment resumes here.
                        if (streamLength - bufPos < contentSize)
                        {
                            // Content not fully in the buffer yet
                            close = true;
                        }
                        else
                        {
                            close = streamLength - bufPos > contentSize ? false : true;
                            // Generate new request for image
                            HttpRequest imageRequest = new HttpRequest(52, currentContent.url, null);
                            imageRequest.contentLength = contentSize;
                            imageRequest.pageId = request.pageId;
                            imageRequest.key = request.key;
                            imageRequest.requestId = request.requestId;
                            imageRequest.queuePosition = request.queuePosition;
                            imageRequest.prefetched = request.prefetched;
                            // The Referer holds whatever baseUrl the page request has at this
                            // point.
                            imageRequest.putHeader("Referer", request.baseUrl);
                            // Extract headers
                            imageRequest.setStatus(parseResponseHeaders(currentContent.headers, imageRequest));
                            // Set content tag for caching image
                            imageRequest.putHeader("wImgCacheFNV", String.valueOf(currentContent.fingerprint));
                            // Store data and add to execution stack
                            imageRequest.append(buffer, bufPos, contentSize, false);
                            // Added without a duplicate check, since each image request is newly
                            // created.
                            outputStack.addObject(imageRequest);
                            // Advance
                            bufPos += currentContent.length;
                            streamPos += currentContent.length;
                            // Reset for next location
                            state = 3; // content initialized
                            imageInfo = null;
                        }
                    }
                    else if (state == 6)
                    {
                        int streamLength = buffer.length;
                        ContentInfo currentContent = otherInfo;
                        int contentSize = currentContent.length;

                        // Skipped content also waits until it is whole before its bytes are
                        // stepped over.
                        if (streamLength - bufPos < contentSize)
                        {
                            // Content not fully in the buffer yet
                            close = true;
                        }
                        else
                        {
                            close = streamLength - bufPos > contentSize ? false : true;
                            // Skip output
                            bufPos += otherInfo.length;
                            streamPos += otherInfo.length;
                            state = 3; // content initialized
                            otherInfo = null;
                        }
                    }
                    // Stops when the buffer is spent, a content needs more bytes, or the stream
                    // position has passed the end of the transfer given by the header.
                    if (close || streamPos > totalOffset || bufPos >= bufLength)
                    {
                        break;
                    }
                }

                // Buffer remaining bytes for next invocation
                if (bufPos < bufLength && keepRemainder)
                {
                    int remainderLength = buffer.length - bufPos;
                    pendingBytes = new byte[remainderLength];
                    System.arraycopy(buffer, bufPos, pendingBytes, 0, remainderLength);
                }
            }
            catch (Exception exc)
            {
            }
            // Exceptions are swallowed above, so requests gathered before a failure are still
            // returned.
            return outputStack.toObjectArray();
        }
        return null;
    }

    /**
     * Get length beginning from specified position
     */
    private static int readLength(byte[] buffer, int offset)
    {
        // Returns the length only when the whole record fits: at least the four prefix bytes, and
        // recordLength bytes from offset, which counts the prefix since callers copy and skip
        // exactly that many. Example: 10 bytes with offset 8 leaves 2, giving -1; any failure also
        // gives -1.
        try
        {
            int remaining = buffer.length;
            remaining -= offset;
            if (remaining < 4)
            {
                return -1;
            }
            int recordLength = FormParser.readInt(buffer, offset); // Reads the length from the four bytes at offset
            if (remaining >= recordLength)
            {
                return recordLength;
            }
            return -1;
        }
        catch (Exception e)
        {
        }
        return -1;
    }


    /**
     * Decodes the transfer header at the start of the buffer; on success the positions jump past
     * it and state becomes 3. The result is the loop's close flag, true when the header is
     * incomplete or decoding fails.
     */
    private boolean parseHeader(byte[] buffer)
    {
        boolean close = true;
        try
        {
            int recordLength = readLength(buffer, 0);
            if (recordLength >= 0)
            {
                WupRequestPacket requestPacket = new WupRequestPacket();
                requestPacket.setEncoding("utf-8");
                requestPacket.decode(buffer); // decodes the buffer into the request packet

                brokerResponse = new BrokerTransferResponse(); // creating transfer response
                brokerResponse = (BrokerTransferResponse) requestPacket.get(brokerResponse, "BrokerTransferResponse");
                // Example: a 40-byte header with status 1000 gives totalOffset 1040.
                totalOffset = recordLength + brokerResponse.status;
                bufPos = recordLength;
                streamPos = recordLength;
                state = 3;
                close = false;
            }
        }
        catch (Exception e)
        {
        }
        return close;
    }


    /**
     * Decodes one content-info record at bufPos and advances both positions past it; returns null
     * with the positions unchanged when the record is not fully in the buffer or cannot be
     * decoded.
     */
    private ContentInfo readContentInfo(byte[] buffer)
    {
        try
        {
            int recordLength = readLength(buffer, bufPos);

            if (recordLength < 0)
            {
                return null;
            }

            byte[] data = new byte[recordLength];
            System.arraycopy(buffer, bufPos, data, 0, recordLength);
            WupRequestPacket requestPacket = new WupRequestPacket();
            requestPacket.setEncoding("UTF-8");
            requestPacket.decode(data);
            ContentInfo info = (ContentInfo) requestPacket.get(new ContentInfo(), "BrokerContentInfo");

            bufPos += recordLength;
            streamPos += recordLength;
            return info;
        }
        catch (Exception e)
        {
            //ignore
        }
        return null;
    }

    // Parses the status line and headers; cookie headers are collected separately
    private int parseResponseHeaders(String receivedHeader, HttpRequest response)
    {
        // A missing or blank header block counts as status 200.
        if (receivedHeader == null)
        {
            return 200; // OK
        }
        try
        {
            receivedHeader = receivedHeader.trim();
            if (receivedHeader.length() == 0)
            {
                return 200;
            }
            // Stays -1 if the status line's second word is not a number.
            int responseCode = -1;
            Vector cookieHeaderNames = null;
            Vector cookieHeaderValues = null;

            if (cookieHeaders == null)
            {
                cookieHeaders = new Vector[2];
                cookieHeaderNames = new Vector();
                cookieHeaderValues = new Vector();
                // Kept at once, so a status line rejected below leaves no empty slot.
                cookieHeaders[0] = cookieHeaderNames;
                cookieHeaders[1] = cookieHeaderValues;
            }
            else
            {
                cookieHeaderNames = cookieHeaders[0];
                cookieHeaderValues = cookieHeaders[1];
            }

            String[] headerPieces = ByteUtil.split(receivedHeader, "\r\n");

            for (int i = 0; i < headerPieces.length; i++)
            {
                if (i == 0)
                {
                    // Example: for a first line of 'HTTP/1.1 404 Not Found', parts[1] is '404', so
                    // 404 is returned; a first line without a space returns -2 at once and the
                    // headers after it are not read.
                    String[] parts = ByteUtil.split(headerPieces[i].toString(), " ");
                    if (parts.length < 2)
                    {
                        return -2;
                    }
                    try
                    {
                        responseCode = Integer.parseInt(parts[1].trim());
                    }
                    catch (Exception exc)
                    {
                        // Leave HTTPCODE the same
                    }
                }
                else
                {
                    String trimmedHeader = headerPieces[i].trim();

                    int colonIndex = trimmedHeader.indexOf(':');
                    // Lines without a colon, or starting with one, are ignored; the key ends at
                    // the first colon, so a value containing colons keeps them.
                    if (colonIndex <= 0)
                    {
                        continue;
                    }
                    String key = trimmedHeader.substring(0, colonIndex).trim();
                    String value = trimmedHeader.substring(colonIndex + 1, trimmedHeader.length()).trim();
                    // Cookie headers are appended to the shared vectors, so repeats are all kept;
                    // any other key is put onto the request.
                    if ("Set-Cookie".equals(key) || "Set-QCookie".equals(key))
                    {
                        cookieHeaderNames.addElement(key);
                        cookieHeaderValues.addElement(value);
                    }
                    else
                    {
                        response.putHeader(key, value);
                    }
                }
            }
            // Keep cookie headers
            cookieHeaders[0] = cookieHeaderNames;
            cookieHeaders[1] = cookieHeaderValues;
            return responseCode;
        }
        catch (Exception exc)
        {
            // Any unexpected failure is reported as -2, the same code as a malformed status line.
            return -2;
        }
    }
}
