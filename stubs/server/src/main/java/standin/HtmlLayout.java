/*
 * Stand-in for the product's page proxy, which cannot be had. Lays an HTML document (read with
 * jsoup) out top to bottom for the client's screen width and writes it in the client's page
 * format (PageWriter): the title, text wrapped to the width, links, images (whose pixels go as
 * image records), horizontal rules, and forms with text and password inputs, hidden fields,
 * selects, checkboxes, radios, textareas, file inputs and buttons. Text is measured with the font
 * MicroEmulator draws the client's medium font with (SansSerif 12).
 */
package standin;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

final class HtmlLayout {

    /** Fetches an image for the page: its PNG bytes and size, or null. */
    interface ImageSource {
        Picture fetch(String url, int maxWidth, int wantWidth, int wantHeight);
    }

    static final class Picture {
        final String url;
        final byte[] png;
        final int width;
        final int height;

        Picture(String url, byte[] png, int width, int height) {
            this.url = url;
            this.png = png;
            this.width = width;
            this.height = height;
        }
    }

    private static final FontMetrics METRICS;

    static {
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        METRICS = img.getGraphics().getFontMetrics(new Font("SansSerif", Font.PLAIN, 12));
    }

    private static final int MARGIN = 3;
    private static final int GAP = 4;

    private final int screenWidth;
    private final int right;
    private final int lineHeight;
    private final ImageSource images;
    private final ByteArrayOutputStream nodes = new ByteArrayOutputStream();
    /** The images the page shows, in order, each once. */
    final List<Picture> pictures = new ArrayList<>();
    String title = "";

    private int x = MARGIN;
    private int y = MARGIN;
    private int lineMax;
    private int formCount;
    private int currentForm = -1;
    private String href;
    private boolean pre;

    HtmlLayout(int screenWidth, ImageSource images) {
        this.screenWidth = screenWidth;
        // room for the client's scroll bar on the right
        this.right = screenWidth - 8;
        this.lineHeight = METRICS.getHeight() + 2;
        this.images = images;
    }

    /** Lays the document out and returns the page bytes. */
    byte[] layout(Document doc) {
        title = doc.title();
        if (title.length() > 0) {
            emit(PageWriter.node(PageWriter.META, 0, 0, 0, 0,
                    new PageWriter.Attrs().num(PageWriter.A_TYPE, '_').str(PageWriter.A_TITLE, title)));
        }
        walk(doc.body() != null ? doc.body() : doc);
        newLine();
        return PageWriter.page(screenWidth, y + MARGIN, title, nodes.toByteArray());
    }

    private void emit(byte[] record) {
        nodes.write(record, 0, record.length);
    }

    private void walkChildren(Node node) {
        for (Node child : node.childNodes()) {
            walk(child);
        }
    }

    private void walk(Node node) {
        if (node instanceof TextNode) {
            String text = pre ? ((TextNode) node).getWholeText() : ((TextNode) node).text();
            if (pre) {
                String[] lines = text.split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    if (i > 0) {
                        lineBreak();
                    }
                    addText(lines[i]);
                }
            } else {
                addText(text);
            }
            return;
        }
        if (!(node instanceof Element)) {
            walkChildren(node);
            return;
        }
        Element e = (Element) node;
        String tag = e.normalName();
        if (e.hasAttr("id") || tag.equals("a") && e.hasAttr("name")) {
            anchor(e);
        }
        switch (tag) {
            case "head": case "script": case "style": case "noscript": case "template": case "title":
                return;
            case "br":
                lineBreak();
                return;
            case "hr":
                rule();
                return;
            case "img":
                image(e);
                return;
            case "a": {
                String saved = href;
                // a link into the page ("#name") stays as written: the client scrolls to it
                String target = e.attr("href").startsWith("#") ? e.attr("href") : e.absUrl("href");
                href = target.length() > 0 ? target : e.attr("href").length() > 0 ? e.attr("href") : saved;
                walkChildren(e);
                href = saved;
                return;
            }
            case "form":
                form(e);
                return;
            case "input":
                input(e);
                return;
            case "textarea":
                textarea(e);
                return;
            case "select":
                select(e);
                return;
            case "button":
                button(e, e.attr("type").equalsIgnoreCase("reset") ? 8 : 7, e.text());
                return;
            case "li":
                block(false);
                addText("\u2022 ");
                walkChildren(e);
                block(false);
                return;
            case "pre": {
                block(true);
                boolean saved = pre;
                pre = true;
                walkChildren(e);
                pre = saved;
                block(true);
                return;
            }
            case "td": case "th":
                walkChildren(e);
                addText(" ");
                return;
            default:
                if (isBlock(tag)) {
                    boolean gap = tag.equals("p") || tag.startsWith("h") && tag.length() == 2
                            || tag.equals("ul") || tag.equals("ol") || tag.equals("blockquote")
                            || tag.equals("table") || tag.equals("dl");
                    block(gap);
                    walkChildren(e);
                    block(gap);
                } else {
                    walkChildren(e);
                }
        }
    }

    private static boolean isBlock(String tag) {
        switch (tag) {
            case "p": case "div": case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
            case "ul": case "ol": case "dl": case "dt": case "dd": case "table": case "tr":
            case "blockquote": case "section": case "article": case "header": case "footer":
            case "nav": case "main": case "aside": case "fieldset": case "address": case "center":
            case "figure": case "figcaption": case "caption": case "tbody": case "thead":
                return true;
            default:
                return false;
        }
    }

    // ------------------------------------------------------------------ flow

    private void newLine() {
        if (x > MARGIN || lineMax > 0) {
            y += Math.max(lineMax, lineHeight);
        }
        x = MARGIN;
        lineMax = 0;
    }

    private void lineBreak() {
        if (x == MARGIN && lineMax == 0) {
            y += lineHeight;
        } else {
            newLine();
        }
    }

    private void block(boolean gap) {
        newLine();
        if (gap && y > MARGIN) {
            y += GAP;
        }
    }

    /** Places a box of the size on the current line, or on the next when it does not fit. */
    private int[] place(int w, int h) {
        if (x > MARGIN && x + w > right) {
            newLine();
        }
        int[] at = {x, y};
        x += w + GAP;
        lineMax = Math.max(lineMax, h);
        return at;
    }

    /** Text of the current style (a link when inside an a href), wrapped at the width. */
    private void addText(String text) {
        if (text.isEmpty()) {
            return;
        }
        if (!pre) {
            // leading spaces are room on the line, not text
            String stripped = stripLeading(text);
            if (x > MARGIN) {
                x += METRICS.stringWidth(text.substring(0, text.length() - stripped.length()));
            }
            text = stripped;
            if (text.isEmpty()) {
                return;
            }
        }
        List<int[]> boxes = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int lineX = x;
        int lineW = 0;
        int i = 0;
        while (i < text.length()) {
            // the next word with the spaces after it
            int j = i;
            while (j < text.length() && text.charAt(j) != ' ') {
                j++;
            }
            while (j < text.length() && text.charAt(j) == ' ') {
                j++;
            }
            String word = text.substring(i, j);
            int ww = METRICS.stringWidth(word.trim());
            if (lineX + lineW + ww > right && (lineW > 0 || lineX > MARGIN)) {
                // the line is full: close it and go on at the left margin
                if (line.length() > 0) {
                    lines.add(line.toString());
                    boxes.add(new int[] {lineX, y, METRICS.stringWidth(line.toString().trim()), lineHeight});
                }
                line.setLength(0);
                y += Math.max(lineMax, lineHeight);
                lineMax = 0;
                lineX = MARGIN;
                lineW = 0;
                word = stripLeading(word);
                ww = METRICS.stringWidth(word.trim());
            }
            if (lineX + ww > right) {
                // a word longer than the line is cut
                for (int k = 0; k < word.length(); k++) {
                    int cw = METRICS.charWidth(word.charAt(k));
                    if (lineX + lineW + cw > right && lineW > 0) {
                        lines.add(line.toString());
                        boxes.add(new int[] {lineX, y, lineW, lineHeight});
                        line.setLength(0);
                        y += lineHeight;
                        lineX = MARGIN;
                        lineW = 0;
                    }
                    line.append(word.charAt(k));
                    lineW += cw;
                }
            } else {
                line.append(word);
                lineW += METRICS.stringWidth(word);
            }
            i = j;
        }
        if (line.length() > 0) {
            lines.add(line.toString());
            boxes.add(new int[] {lineX, y, METRICS.stringWidth(line.toString().trim()), lineHeight});
        }
        x = lineX + lineW;
        lineMax = Math.max(lineMax, lineHeight);
        if (lines.isEmpty() || text.trim().isEmpty() && href == null) {
            return;
        }
        int kind = href != null ? PageWriter.LINK : PageWriter.TEXT;
        PageWriter.Attrs attrs = new PageWriter.Attrs();
        if (href != null) {
            attrs.num(PageWriter.A_TYPE, 2);
        }
        attrs.str(PageWriter.A_TEXT, String.join("", lines).trim());
        if (href != null) {
            attrs.str(PageWriter.A_HREF, href);
        }
        int[] b = bounds(boxes);
        if (lines.size() > 1) {
            // one fragment per line
            ByteArrayOutputStream children = new ByteArrayOutputStream();
            for (int k = 0; k < lines.size(); k++) {
                int[] f = boxes.get(k);
                byte[] rec = PageWriter.node(PageWriter.TEXT, f[0], f[1], f[2], f[3],
                        new PageWriter.Attrs().str(PageWriter.A_TEXT, lines.get(k)));
                children.write(rec, 0, rec.length);
            }
            attrs.bytes(PageWriter.A_CHILDREN, children.toByteArray());
        }
        emit(PageWriter.node(kind, b[0], b[1], b[2], b[3], attrs));
    }

    private static String stripLeading(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == ' ') {
            i++;
        }
        return s.substring(i);
    }

    private static int[] bounds(List<int[]> boxes) {
        int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = 0, btm = 0;
        for (int[] b : boxes) {
            l = Math.min(l, b[0]);
            t = Math.min(t, b[1]);
            r = Math.max(r, b[0] + b[2]);
            btm = Math.max(btm, b[1] + b[3]);
        }
        return new int[] {l, t, r - l, btm - t};
    }

    // ------------------------------------------------------------------ boxes

    /**
     * A place a link "#name" leads to: an empty box where the element starts, with the anchor's
     * name (114) and the element's id (127), which the client looks for.
     */
    private void anchor(Element e) {
        PageWriter.Attrs a = new PageWriter.Attrs();
        if (e.normalName().equals("a")) {
            a.str(114, e.hasAttr("name") ? e.attr("name") : null);
        }
        a.str(127, e.hasAttr("id") ? e.attr("id") : null);
        emit(PageWriter.node(PageWriter.TEXT, x, y, 0, lineHeight, a));
    }

    private void rule() {
        block(false);
        y += GAP / 2;
        emit(PageWriter.node(PageWriter.RULE_OR_CHECK, MARGIN, y, right - MARGIN, 1,
                new PageWriter.Attrs().num(PageWriter.A_TYPE, '+').num(PageWriter.A_COLOR, 0x999999)));
        y += 1 + GAP;
    }

    private void image(Element e) {
        String src = e.absUrl("src");
        String alt = e.attr("alt");
        Picture p = src.isEmpty() ? null
                : images.fetch(src, right - MARGIN, dim(e.attr("width")), dim(e.attr("height")));
        if (p == null) {
            if (!alt.isEmpty()) {
                addText("[" + alt + "]");
            }
            return;
        }
        boolean known = false;
        for (Picture q : pictures) {
            known |= q.url.equals(p.url);
        }
        if (!known) {
            pictures.add(p);
        }
        int[] at = place(p.width, p.height);
        PageWriter.Attrs attrs = new PageWriter.Attrs().str(PageWriter.A_ALT, alt.isEmpty() ? null : alt)
                .str(PageWriter.A_HREF, href).str(PageWriter.A_SRC, p.url);
        emit(PageWriter.node(PageWriter.IMAGE, at[0], at[1], p.width, p.height, attrs));
    }

    private static int dim(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    private void form(Element e) {
        block(false);
        int saved = currentForm;
        currentForm = ++formCount;
        String action = e.absUrl("action");
        if (action.isEmpty()) {
            action = e.attr("action");
        }
        PageWriter.Attrs attrs = new PageWriter.Attrs().num(PageWriter.A_TYPE, 'a')
                .num(PageWriter.A_FORM, currentForm).str(PageWriter.A_HREF, action)
                .str(PageWriter.A_METHOD, e.attr("method").isEmpty() ? "get" : e.attr("method").toLowerCase());
        if (!e.attr("enctype").isEmpty()) {
            attrs.str(PageWriter.A_ENCTYPE, e.attr("enctype").toLowerCase());
        }
        emit(PageWriter.node(PageWriter.META, 0, 0, 0, 0, attrs));
        walkChildren(e);
        block(false);
        currentForm = saved;
    }

    /** Attributes every form control starts with: its subtype byte 48 ('0'), name and form. */
    private PageWriter.Attrs control(int subtype, Element e) {
        PageWriter.Attrs a = new PageWriter.Attrs().num(PageWriter.A_TYPE, subtype);
        if (!e.attr("name").isEmpty()) {
            a.str(PageWriter.A_NAME, e.attr("name"));
        }
        if (e.hasAttr("disabled")) {
            a.str(102, "disabled");
        }
        return a.str(PageWriter.A_SRC, e.hasAttr("src") ? e.attr("src") : null); // a picture name
    }

    private PageWriter.Attrs withForm(PageWriter.Attrs a) {
        if (currentForm > 0) {
            a.num(PageWriter.A_FORM, currentForm);
        }
        return a;
    }

    private int fieldHeight() {
        return lineHeight + 4;
    }

    private void input(Element e) {
        String type = e.attr("type").toLowerCase();
        switch (type) {
            case "hidden": {
                PageWriter.Attrs a = control('0', e).str(PageWriter.A_INPUT_TYPE, "\u0009")
                        .str(PageWriter.A_VALUE, e.attr("value"));
                emit(PageWriter.node(PageWriter.INPUT, x, y, 0, 0, withForm(a)));
                return;
            }
            case "checkbox":
            case "radio": {
                int[] at = place(16, 16);
                PageWriter.Attrs a = control('0', e)
                        .str(PageWriter.A_INPUT_TYPE, type.equals("checkbox") ? "\u0003" : "\u0004")
                        .str(PageWriter.A_VALUE, e.hasAttr("value") ? e.attr("value") : "on");
                if (e.hasAttr("checked")) {
                    a.str(PageWriter.A_CHECKED, "checked");
                }
                emit(PageWriter.node(PageWriter.RULE_OR_CHECK, at[0], at[1], 16, 16, withForm(a)));
                return;
            }
            case "submit":
            case "button":
            case "image":
                button(e, type.equals("button") ? 5 : 7, e.hasAttr("value") ? e.attr("value") : "Submit");
                return;
            case "reset":
                button(e, 8, e.hasAttr("value") ? e.attr("value") : "Reset");
                return;
            case "file": {
                int w = Math.min(right - MARGIN, 200);
                int[] at = place(w, fieldHeight());
                emit(PageWriter.node(PageWriter.FILE, at[0], at[1], w, fieldHeight(), withForm(control('0', e))));
                return;
            }
            default: {
                int size = dim(e.attr("size"));
                int w = Math.min(right - MARGIN, size > 0 ? size * METRICS.charWidth('n') + 8 : 140);
                int[] at = place(w, fieldHeight());
                PageWriter.Attrs a = control('0', e)
                        .str(PageWriter.A_INPUT_TYPE, type.equals("password") ? "\u0001" : "\u0000")
                        .str(PageWriter.A_VALUE, e.attr("value"));
                int max = dim(e.attr("maxlength"));
                if (max > 0 && max < 255) {
                    a.num(123, max);
                }
                if (!e.attr("format").isEmpty()) {
                    a.str(176, e.attr("format")); // the input format, as in WML
                }
                emit(PageWriter.node(PageWriter.INPUT, at[0], at[1], w, fieldHeight(), withForm(a)));
            }
        }
    }

    /** A button: 7 submit, 8 reset, 5 plain; the label is its value. */
    private void button(Element e, int kind, String label) {
        if (label == null || label.trim().isEmpty()) {
            label = kind == 8 ? "Reset" : "Submit";
        }
        int w = Math.min(right - MARGIN, METRICS.stringWidth(label) + 14);
        int[] at = place(w, fieldHeight());
        PageWriter.Attrs a = control('0', e).str(PageWriter.A_INPUT_TYPE, String.valueOf((char) kind))
                .str(PageWriter.A_VALUE, label);
        emit(PageWriter.node(PageWriter.BUTTON, at[0], at[1], w, fieldHeight(), withForm(a)));
    }

    private void textarea(Element e) {
        block(false);
        int rows = dim(e.attr("rows"));
        if (rows <= 0 || rows > 20) {
            rows = 3;
        }
        int h = rows * METRICS.getHeight() + 4;
        int w = right - MARGIN;
        int[] at = place(w, h);
        PageWriter.Attrs a = control('S', e).str(PageWriter.A_VALUE, e.wholeText()).num(PageWriter.A_ROWS, rows);
        emit(PageWriter.node(PageWriter.INPUT, at[0], at[1], w, h, withForm(a)));
        block(false);
    }

    private void select(Element e) {
        ByteArrayOutputStream options = new ByteArrayOutputStream();
        int widest = 20;
        for (Element o : e.select("option")) {
            String label = o.text();
            String value = o.hasAttr("value") ? o.attr("value") : label;
            PageWriter.Attrs a = new PageWriter.Attrs().num(PageWriter.A_TYPE, '@')
                    .str(PageWriter.A_VALUE, value).str(PageWriter.A_LABEL, label);
            if (o.hasAttr("selected")) {
                a.str(PageWriter.A_SELECTED, "selected");
            }
            byte[] b = a.toByteArray();
            options.write(b, 0, b.length);
            widest = Math.max(widest, METRICS.stringWidth(label));
        }
        int w = Math.min(right - MARGIN, widest + 24);
        int[] at = place(w, fieldHeight());
        PageWriter.Attrs a = control('H', e);
        if (e.hasAttr("multiple")) {
            a.str(PageWriter.A_MULTIPLE, "multiple");
        }
        withForm(a).raw(options.toByteArray());
        emit(PageWriter.node(PageWriter.SELECT, at[0], at[1], w, fieldHeight(), a));
    }
}
