/*
 * Turns a form's controls into request data. writeBody writes multipart/form-data parts separated
 * by a newly generated boundary, and it hands a file field to the request as an upload descriptor
 * instead of writing its bytes. buildQuery builds an ampersand-joined name=value string. Both
 * branch on FormField.inputType and on whether a SelectElement allows multiple choices, and both
 * add the triggering field after the other parts. prepareParts returns the controls to their
 * page-given state, and markSelected keeps only one radio-style field checked per name.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Holds a form's fields (FormField and SelectElement in parts) and serialises them as multipart
 * body or URL query.
 */
public final class MultipartForm {

    public byte kind;
    /** 1 GET, 0 POST */
    public byte method;
    public boolean upload;
    public String encoding;
    public boolean finished;
    public int id;
    public String name;
    /**
     * Each writeBody call sets this to "--" plus a fresh token. Every part starts with it.
     */
    public String boundary;
    public byte version;
    public String fileName;
    /**
     * Holds FormField and SelectElement objects in page order. Both serializers skip any other
     * object type.
     */
    public Vector parts;

    public MultipartForm(){
        kind = 0;
        finished = false;
        version = 1;
        parts = new Vector();
    }

    /**
     * Radio-style selection: other kind 4 fields with the same fieldName are unchecked, then tf becomes
     * checked; checked marks the chosen one in writeBody and buildQuery.
     */
    public final void markSelected(FormField tf){
        // Names are compared without case. Fields with a null name are left as they are, and when
        // tf has a null name no other field is unchecked.
        int size = parts.size();
        for(int i = 0; i < size; i++){
            Object obj = parts.elementAt(i);
            if (obj instanceof FormField) {
                FormField other = (FormField) obj;
                if (other.inputType == 4 && other.fieldName != null && other.fieldName.equalsIgnoreCase(tf.fieldName)) {
                    other.checked = false;
                }
            }
        }
        tf.checked = true;
    }

    /**
     * Text-like types 0, 1, 2, 9 and 12 reload their text from the string under key 160. Types 3
     * and 4 reload checked from key 83. Selects go back to initialIndex.
     */
    public final void prepareParts() {
        int size = parts.size();
        for(int i = 0; i < size; i++){
            Object obj = parts.elementAt(i);
            if (obj instanceof FormField) {
                FormField tf = (FormField) obj;
                switch (tf.inputType) {
                    case 0:
                    case 2:
                    case 1:
                    case 9:
                    case 12:
                        tf.text = tf.getString((short) 160);
                        break;

                    case 3:
                    case 4:
                        // back to the state the page gave, read as the parser reads it
                        tf.checked = "checked".equalsIgnoreCase(tf.getString((short) 83));
                        break;
                }
            } else if (obj instanceof SelectElement) {
                SelectElement selectElement = (SelectElement) obj;
                selectElement.selectedIndex = selectElement.initialIndex;
            }
        }
    }

    /**
     * Returns 1 on success. Otherwise it returns attachFile's code (3, 4 or 5) at once, leaving
     * only the parts written so far in body. trigger must not be null, because it is dereferenced
     * after the loop.
     */
    public final int writeBody(HttpRequest conn, ByteArrayOutputStream body, FormField trigger){
        if(body == null){
            body = new ByteArrayOutputStream();
        }
        // A new boundary is made on every call, so the same one must be used by whoever writes the
        // Content-Type header for this body.
        boundary = new StringBuffer().append("--").append(ByteUtil.generateToken(24, true)).toString();
        int size = parts.size();
        for(int i = 0; i < size; i++){
            Object obj = parts.elementAt(i);
            if (obj instanceof FormField) {
                FormField field = (FormField) parts.elementAt(i);
                if (field.fieldName != null) {
                    switch (field.inputType) {
                        case 0:
                        case 1:
                        case 9:
                        case 12:
                            writePart(body, field.fieldName, field.text, boundary);
                            break;

                        case 2:
                            int result;
                            // The field text serves as both the path and the file name. The file
                            // content goes to conn as an upload descriptor and not into body.
                            if ((result = attachFile(conn, field.fieldName, field.text, field.text, boundary)) != 1) {
                                return result;
                            }
                            break;

                        case 3:
                        case 4:
                            // Checkbox and radio types send their text only while checked, so an
                            // unchecked one is left out completely.
                            if (field.checked) {
                                writePart(body, field.fieldName, field.text, boundary);
                            }
                            break;
                    }
                }
            } else if (obj instanceof SelectElement) {
                SelectElement selectElement = (SelectElement) obj;
                if (selectElement.name != null) {
                    if (!selectElement.multiple) {
                        // A single-choice select sends the option at selectedIndex, using its
                        // value or, when the value is null, its label.
                        FormValue formValue = (FormValue) selectElement.options.elementAt(selectElement.selectedIndex);
                        String partText = getPartValue(formValue);
                        writePart(body, selectElement.name, partText, boundary);
                    } else {
                        int optionCount = selectElement.options.size();
                        for (int j = 0; j < optionCount; j++) {
                            Object option = selectElement.options.elementAt(j);
                            if (option instanceof FormValue) {
                                FormValue formValue = (FormValue) option;
                                if (formValue.selected) {
                                    String partText = getPartValue(formValue);
                                    writePart(body, selectElement.name, partText, boundary);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The trigger is written last. A null text becomes "" so that the part has an empty value.
        if (trigger.fieldName != null) {
            if (trigger.text == null) {
                trigger.text = "";
            }
            writePart(body, trigger.fieldName, trigger.text, boundary);
        }
        // The closing delimiter is the boundary with "--" appended, for example "--TOKEN--\r\n".
        String closingLine = new StringBuffer().append(boundary).append("--").append("\r\n").toString();
        writeString(body, closingLine);
        return 1;
    }

    private static void writeString(ByteArrayOutputStream stream, String str){
        byte bytes[] = ByteUtil.encodeUtf8(str);
        stream.write(bytes, 0, bytes.length);
    }

    /**
     * For key "q" and value "hi" this writes "--TOKEN\r\nContent-Disposition: form-data;
     * name=\"q\"\r\n\r\nhi\r\n".
     */
    private void writePart(ByteArrayOutputStream stream, String key, String value, String boundary){
        StringBuffer part;
        part = new StringBuffer();
        String boundaryLine = new StringBuffer().append(boundary).append("\r\n").toString();
        part.append(boundaryLine);
        part.append("Content-Disposition: form-data; name=\"");
        part.append(key);
        part.append("\"");
        part.append("\r\n");
        part.append("\r\n");
        part.append(value);
        part.append("\r\n");
        writeString(stream, part.toString());
    }

    /**
     * Returns 1 when path is null or empty, without attaching anything, and also returns 1 after a
     * successful attach. It returns 5 for a path with a character code above 127 that could not be
     * opened, 4 for a size above 1 MB, and 3 for a size of zero or less.
     */
    private static int attachFile(HttpRequest request, String fieldName, String path, String fileName, String boundary) {
        int response = 1;
        if (path != null && path.length() > 0) {
            long fileSize = 0;
            int fileHandle = 0;
            if (BrowserConfig.checkFileApi()) {
                // When the open fails and the path is plain ASCII, processing continues with
                // handle -1.
                if ((fileHandle = FileManager.openFile(path, "", 1)) == -1) {
                    char[] charPath = path.toCharArray();
                    for (int i = 0; i < charPath.length; i++) {
                        if (charPath[i] < -127 || charPath[i] > 127) {
                            return 5; // Path contains non-ascii characters
                        }
                    }
                }

                // Above 1 MB the descriptor is still built and stored on the request below, but 4
                // is returned, and writeBody then stops.
                if((fileSize = FileManager.getFileSize(fileHandle)) > 1024 * 1024){
                    response = 4; // File size is > 1 MB
                }
            } else {
                if(fieldName == null){
                    fieldName = "";
                }
                if(fileName == null){
                    fileName = "";
                }
            }
            // When the file API check fails, fileSize stays 0, so a non-empty path always ends
            // here with 3.
            if (fileSize <= 0) {
                FileManager.closeFile(fileHandle);
                return 3; // File is empty or could not be read
            }

            int lastSlash;
            // Only the part after the last '/' is kept, so "/a/pics/x.jpg" becomes "x.jpg".
            lastSlash = fileName.lastIndexOf('/');
            if (lastSlash >= 0) {
                fileName = fileName.substring(lastSlash + 1);
            }

            SimplifiedRequest serverRequest;
            (serverRequest = new SimplifiedRequest()).token = boundary;
            serverRequest.account = ByteUtil.typeFor(ByteUtil.extensionOf(fileName));
            serverRequest.nickname = fileName;
            serverRequest.avatar = fieldName;
            serverRequest.mode = 0;
            serverRequest.timeStampA = (int) fileSize;
            serverRequest.reserved = 0;
            serverRequest.signature = path;
            serverRequest.retryCount = fileHandle;
            request.upload = serverRequest;
        }
        return response;
    }

    /**
     * An empty form and a trigger that is not sent give "". The result carries no leading '?'.
     */
    public final String buildQuery(FormField trigger, String charset){
        int vectorSize = parts.size();
        StringBuffer stringBuffer = new StringBuffer();
        // For example, "charset= UTF-8" becomes "UTF-8", which sets isUtf8.
        if(charset != null && charset.startsWith("charset=")){
            charset = charset.substring(8, charset.length()).trim();
        }
        boolean isUtf8 = "utf-8".equalsIgnoreCase(charset);
        for (int i = 0; i < vectorSize; i++) {
            Object obj = parts.elementAt(i);
            if(obj instanceof SelectElement){
                SelectElement selectElement = (SelectElement) obj;
                if(selectElement.multiple){
                    int optionCount = selectElement.options.size();
                    for(int j = 0; j < optionCount; j++){
                        obj = selectElement.options.elementAt(j);
                        if(obj instanceof FormValue){
                            FormValue fv = (FormValue) obj;
                            if(fv.selected){
                                String text = getPartValue(fv);
                                // Each selected option of a multiple select adds its own
                                // name=value pair under the same select name.
                                stringBuffer.append(selectElement.name).append("=").append(UrlUtil.encode(text, isUtf8)).append("&");
                            }
                        }
                    }
                    continue;
                }

                FormValue fv = (FormValue) selectElement.options.elementAt(selectElement.selectedIndex);
                String text = getPartValue(fv);
                stringBuffer.append(selectElement.name).append("=").append(UrlUtil.encode(text, isUtf8)).append("&");
                continue;
            }

            if(!(obj instanceof FormField)){
                continue;
            }
            FormField tf = (FormField) obj;
            // a field without a name is not sent
            if(tf.fieldName == null){
                continue;
            }
            switch(tf.inputType){
                case 0:
                case 1:
                case 9:
                    // Types 0, 1 and 9 are encoded with the page charset. Type 12 below uses the
                    // UTF-8 flag. Type 2 and all other types are left out of the query.
                    stringBuffer.append(tf.fieldName).append("=").append(UrlUtil.encodeCharset(tf.text, charset)).append("&");
                    break;
                case 3:
                case 4:
                     if(tf.checked){
                         stringBuffer.append(tf.fieldName).append("=").append(UrlUtil.encodeCharset(tf.text, charset)).append("&");
                     }
                     break;
                case 12:
                    stringBuffer.append(tf.fieldName).append("=").append(UrlUtil.encode(tf.text, isUtf8)).append("&");
                    break;
                default:
                    break;
            }
        }

        // The trigger is added only for type 7 with both text and name set, and with no trailing
        // '&'.
        if (trigger.inputType == 7 && trigger.text != null && trigger.fieldName != null) {
            stringBuffer.append(trigger.fieldName).append("=").append(UrlUtil.encode(trigger.text, isUtf8));
        }

        String finalString;
        // Removes the one '&' left by the last pair, so "a=1&b=2&" becomes "a=1&b=2".
        if (stringBuffer.toString().endsWith("&")) {
            int end = stringBuffer.toString().length() - 1;
            finalString = stringBuffer.toString().substring(0, end);
        } else {
            finalString = stringBuffer.toString();
        }

        return finalString;
    }

    /**
     * Prefers value and falls back to label, which may itself be null. A null option gives "".
     */
    public static String getPartValue(FormValue fv){
        if(fv == null){
            return "";
        }
        String value = "";
        if(fv.value != null){
            value = fv.value;
        } else {
            value = fv.label;
        }

        return value;
    }
}
