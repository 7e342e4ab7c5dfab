/*
 * Draws a page's layout nodes onto an MIDP Graphics, either straight to the screen on every paint
 * or through the shared static OffscreenBuffer, which acts as a wrap-around cache that survives
 * scrolling. paint is the entry point. It loads the pointer images on demand and, when buffering,
 * redraws only the dirty part of the buffer in two passes: the region before the wrap offset, then
 * the wrapped strip. It then blits the buffer in up to three pieces and overlays focus, dropdown,
 * text selection and pointer. scrollBy and scrollByX move the wrap offset and mark the newly
 * exposed strip dirty, invalidate merges extra dirty areas, and resize and setBufferEnabled
 * (re)create the buffer, which must exist before paint whenever bufferEnabled is true. drawNode
 * dispatches on node kind to the drawing helpers, all of which place nodes through adjustX and
 * adjustY.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements PageView. The pointer images and the buffer are static, so every instance shares
 * them, while the size, theme and buffering flag belong to each instance.
 */
public final class PageRenderer implements PageView {
   /**
    * Loaded once by paint and shared by all renderers. drawPointer draws handImage when the
    * document's selection has changed and mouseImage otherwise.
    */
   private static Image handImage = null;
   private static Image mouseImage = null;
   private Theme style;
   /**
    * Shared by every renderer instance. It stays null until setBufferEnabled(true) creates it, and
    * is set back to null when buffering is switched off.
    */
   public static OffscreenBuffer buffer;
   /**
    * width and height are set only by resize. Until resize is called both are zero, so the
    * clipRect in paint leaves an empty clip and the page body is skipped.
    */
   private int width;
   private int height;
   /**
    * Taken from the configuration when the renderer is built. Starting as true does not create the
    * buffer, so setBufferEnabled or other code must create it before the first buffered paint.
    */
   private boolean bufferEnabled = BrowserConfig.screenBuffer;

   /**
    * Touches the cache manager singleton so that it exists before drawing code later reads its
    * currentPageId. The returned instance is not kept.
    */
   public PageRenderer() {
      PageCacheManager.getInstance();
   }

   public final void paint(Graphics g, FormPanel panel, BrowserPage page) {
      if (panel != null && panel.page != null) {
         // Both images are reloaded on any paint where either one is still null, so a failed load
         // is retried on later paints instead of being cached as missing.
         if (handImage == null || mouseImage == null) {
            InputStream handStream = this.getClass().getResourceAsStream("/hand.png");
            try {
               byte[] data = readAll(handStream);
               handImage = Image.createImage(data, 0, data.length);
               handStream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }

            InputStream mouseStream = this.getClass().getResourceAsStream("/mouse.png");
            try {
               byte[] data = readAll(mouseStream);
               mouseImage = Image.createImage(data, 0, data.length);
               mouseStream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         // The theme is read again on every paint, so a theme change takes effect on the next
         // repaint without any reset.
         this.style = Router.getTheme();
         // The panel's selection is saved before orderSelection runs, so drawing sees the ordered
         // values. restoreSelection at the end of paint puts the saved values back.
         int[] savedSelection = panel.saveSelection();
         panel.orderSelection();
         // The caller's clip is captured before it is narrowed. It is restored before the pointer
         // is drawn and is also the area the unbuffered path fills with background.
         Rect clip = ByteUtil.getClipRect(g);
         // Intersects the caller's clip with the renderer's own size. If the result is empty, the
         // page body, dropdown and buffer work are all skipped, but selection and pointer are
         // still drawn.
         g.clipRect(0, 0, this.width, this.height);
         if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            if (this.bufferEnabled) {
               // The buffer's background is the theme's primary colour when the theme is inverted,
               // otherwise the page colour adjusted for the configured brightness level.
               buffer.backgroundColor = this.style.isInverted() ? this.style.getPrimaryColor() : ByteUtil.resolveColor(panel.page.color, BrowserConfig.brightnessLevel);
               // The first paint of each panel invalidates the whole buffer exactly once, so stale
               // content from a previous page is never blitted.
               if (panel.firstPaint) {
                  panel.firstPaint = false;
                  this.reset();
               }

               // The buffer is redrawn only when a dirty region exists. Otherwise paint just blits
               // the cached image, which is what makes scrolling cheap.
               if (buffer.dirtyRect != null) {
                  OffscreenBuffer buf = buffer;
                  Graphics target;
                  // With no wrap offset the buffer is rebuilt from scratch: the dirty area becomes
                  // the whole buffer and a fresh image and Graphics are allocated at the buffer's
                  // size.
                  if (buf.offsetX == 0 && buf.offsetY == 0) {
                     buf.dirtyRect = new Rect(0, 0, buf.width, buf.height);
                     buf.clear();
                     buf.image = null;
                     buf.image = Image.createImage(buf.width, buf.height);
                     buf.graphics = buf.image.getGraphics();
                     target = buf.graphics;
                  } else if (buf.horizontal) {
                     if (!ByteUtil.overlapsRect(buf.x, buf.y, buf.width - buf.offsetX, buf.height, buf.dirtyRect.left, buf.dirtyRect.top, buf.dirtyRect.width, buf.dirtyRect.height)) {
                        target = null;
                     } else {
                        // Any earlier X translation is removed first because Graphics.translate is
                        // cumulative. The clip that follows is in translated coordinates, so it
                        // limits drawing to the unwrapped screen span.
                        buf.graphics.translate(-buf.graphics.getTranslateX(), 0);
                        buf.graphics.translate(buf.offsetX, 0);
                        buf.graphics.setClip(buf.x, buf.y, buf.width - buf.offsetX, buf.height);
                        buf.clear();
                        target = buf.graphics;
                     }
                  } else if (ByteUtil.overlapsRect(buf.x, buf.y, buf.horizontal ? buf.width - buf.offsetX : buf.width, buf.horizontal ? buf.height : buf.height - buf.offsetY, buf.dirtyRect.left, buf.dirtyRect.top, buf.dirtyRect.width, buf.dirtyRect.height)) {
                     buf.graphics.translate(buf.horizontal ? -buf.graphics.getTranslateX() : 0, buf.horizontal ? 0 : -buf.graphics.getTranslateY());
                     buf.graphics.translate(buf.horizontal ? buf.offsetX : 0, buf.horizontal ? 0 : buf.offsetY);
                     buf.graphics.setClip(buf.x, buf.y, buf.horizontal ? buf.width - buf.offsetX : buf.width, buf.horizontal ? buf.height : buf.height - buf.offsetY);
                     buf.clear();
                     target = buf.graphics;
                  } else {
                     target = null;
                  }

                  // A null target means the unwrapped region does not meet the dirty rectangle, so
                  // nothing is drawn in the first pass.
                  if (target != null) {
                     target.setFont(BrowserConfig.getFontBySize(panel.fontSize));
                     target.setColor(this.style.getSecondaryColor());
                     this.drawItems(panel, target);
                  }

                  // second pass covers the part that wrapped around the ring buffer
                  if ((buf = buffer).offsetX == 0 && buf.offsetY == 0) {
                     buf.dirtyRect = new Rect(0, 0, buf.width, buf.height);
                     buf.clear();
                  } else if (!buf.horizontal && buf.offsetY != 0) {
                     // top is the screen row where the wrapped strip starts. That strip lives at
                     // the top of the image. Example: height 320 and offsetY 50 give top 270, and
                     // translating by -270 maps screen rows 270 to 319 onto image rows 0 to 49.
                     int top = buf.height - buf.offsetY;
                     if (ByteUtil.overlapsRect(buf.x, buf.y + top, buf.width, buf.offsetY, buf.dirtyRect.left, buf.dirtyRect.top, buf.dirtyRect.width, buf.dirtyRect.height)) {
                        buf.graphics.translate(0, -buf.graphics.getTranslateY());
                        buf.graphics.translate(0, -top);
                        buf.graphics.setClip(buf.x, buf.y + buf.height - buf.offsetY, buf.width, buf.offsetY);
                        buf.clear();
                     }
                  } else if (buf.horizontal && buf.offsetX != 0) {
                     // Horizontal wrap strip. Screen columns from width minus offsetX onward are
                     // stored at image column 0, so the translation is minus left. Example: width
                     // 240 and offsetX 40 map screen columns 200 to 239 to image columns 0 to 39.
                     int left = buf.width - buf.offsetX;
                     if (ByteUtil.overlapsRect(buf.x + left, buf.y, buf.offsetX, buf.height, buf.dirtyRect.left, buf.dirtyRect.top, buf.dirtyRect.width, buf.dirtyRect.height)) {
                        buf.graphics.translate(-buf.graphics.getTranslateX(), 0);
                        buf.graphics.translate(-left, 0);
                        buf.graphics.setClip(buf.x + buf.width - buf.offsetX, buf.y, buf.offsetX, buf.height);
                        buf.clear();
                     }
                  }

                  Graphics wrapped;
                  // The items are drawn again through the buffer's Graphics with whatever
                  // translation and clip it now holds, so the wrapped strip receives its content.
                  if ((wrapped = buf.graphics) != null) {
                     wrapped.setFont(BrowserConfig.getFontBySize(panel.fontSize));
                     wrapped.setColor(this.style.getSecondaryColor());
                     this.drawItems(panel, wrapped);
                  }

                  // The dirty region is cleared only after both passes, so the next paint blits
                  // without redrawing. The page host's bounds are zeroed at the same point.
                  buffer.dirtyRect = null;
                  page.host.setBounds(0, 0, 0, 0);
               }

               // The image is blitted with anchor 20, which is TOP|LEFT, shifted back by the
               // offsets so that image column offsetX lands on the left edge. The wrapped part is
               // drawn a second time after wrapX or wrapY, so the two pieces join into one
               // seamless view.
               OffscreenBuffer view = buffer;
               int wrapY = view.height - view.offsetY;
               int wrapX = view.width - view.offsetX;
               g.drawImage(view.image, view.x - view.offsetX, view.y - view.offsetY, 20);
               if (view.offsetY != 0) {
                  g.drawImage(view.image, view.x, view.y + wrapY, 20);
               }

               if (view.offsetX != 0) {
                  g.drawImage(view.image, view.x + wrapX, view.y, 20);
               }

               // The focus highlight is drawn straight to the screen over the blit, never into the
               // buffer, so moving focus needs no buffer redraw. It is skipped while the page is
               // being dragged or text is selected.
               if (!page.dragged) {
                  boolean focusVisible = this.style.isEnabled();
                  if (panel != null && panel.selEndItem < 0 && focusVisible && panel.currentItem != null) {
                     panel.currentItem.getBounds();
                     Font font = g.getFont();
                     int color = g.getColor();
                     g.setFont(BrowserConfig.getFontBySize(panel.fontSize));
                     int dy = panel.scrollY;
                     int dx = panel.scrollX;
                     // drawNode is called with focused true, so adjustX and adjustY add no scroll
                     // offset. This translation by scrollX and scrollY supplies it instead, and is
                     // undone right after.
                     g.translate(dx, dy);
                     this.drawNode(panel.currentItem, g, panel, true);
                     g.translate(-dx, -dy);
                     g.setColor(color);
                     g.setFont(font);
                  }
               }

               // When the current item's index is 2, the sibling just before it in its source
               // buffer is repainted unfocused on top of the blitted image.
               if (panel.currentItem != null && panel.currentItem.index == 2) {
                  int position = panel.currentItem.source.primaryBuffer.indexOf(panel.currentItem);
                  this.drawNode((LayoutNode) panel.currentItem.source.primaryBuffer.getObject(position - 1), g, panel, false);
               }
            } else {
               g.setColor(this.style.isInverted() ? this.style.getPrimaryColor() : ByteUtil.resolveColor(panel.page.color, BrowserConfig.brightnessLevel));
               g.fillRect(clip.left, clip.top, clip.width, clip.height);
               int dy = panel.scrollY;
               // The visible area is taken before the scroll translation, so it is in screen
               // coordinates. That is why the overlap test adds scrollY to each node's top.
               Rect visibleArea = ByteUtil.getClipRect(g);
               g.translate(0, dy);
               if (panel != null && panel.page != null) {
                  this.drawBorders(panel.page, panel, false, g);
                  int count = panel.page.primaryBuffer.size();

                  for (int i = 0; i < count; ++i) {
                     LayoutNode node;
                     (node = (LayoutNode) panel.page.primaryBuffer.getObject(i)).getBounds();
                     if (ByteUtil.overlapsRect(visibleArea.left, visibleArea.top, visibleArea.width, visibleArea.height, node.left, node.top + panel.scrollY, node.width, node.height)) {
                        Font font = g.getFont();
                        int color = g.getColor();
                        g.setFont(BrowserConfig.getFontBySize(panel.fontSize));
                        boolean focused = this.style.isEnabled() && panel.selEndItem < 0;
                        this.drawNode(node, g, panel, node == panel.currentItem && focused);
                        g.setColor(color);
                        g.setFont(font);
                     } else if (node.kind == 36) {
                        panel.removeImage(node.getString((short) 148));
                     }
                  }
               }

               g.translate(0, -dy);
            }

            // State 102 draws the open dropdown for a focused SelectElement. It opens below when
            // the space under the select on screen exceeds the space above it. Example: viewHeight
            // 300, top 200, height 20, scrollY -50 give 130 below against 150 above, so it opens
            // upward.
            if (panel.state == 102) {
               Font font = g.getFont();
               g.setFont(BrowserConfig.getFontBySize(panel.fontSize));
               if (panel.currentItem != null && panel.currentItem instanceof SelectElement) {
                  int dy = panel.scrollY;
                  g.translate(0, dy);
                  SelectElement select = (SelectElement) panel.currentItem;
                  this.drawDropdown(panel, g, select, panel.viewHeight - (select.top + select.height + panel.scrollY) > select.top + panel.scrollY, select.visibleCount);
                  g.translate(0, -dy);
               }

               g.setFont(font);
            }
         }

         // Selection shadows are drawn after the body and still inside the narrowed clip. The
         // caller's full clip is restored afterwards so the pointer can reach any part of the
         // screen.
         this.drawSelection(g, panel);
         g.setClip(clip.left, clip.top, clip.width, clip.height);
         // The pointer is drawn only when the page is neither on its first load nor flagged
         // canShow. It is shifted 2 pixels left of the cursor position.
         if (!page.firstLoad && !page.canShow) {
            drawPointer(g, page, panel.cursorX - 2, panel.cursorY);
         }

         panel.restoreSelection(savedSelection);
      }
   }

   /**
    * Draws nothing while text is selected or while the page is in state 102 with the dropdown
    * open. The image is anchored at its top-left corner.
    */
   private static void drawPointer(Graphics g, BrowserPage page, int x, int y) {
      if (page.currentDoc.selEndItem < 0 && page.state != 102) {
         if (page.currentDoc.selectionChanged) {
            g.drawImage(handImage, x, y, 20);
         } else {
            g.drawImage(mouseImage, x, y, 20);
         }
      }

   }

   // reads the whole stream, doubling the buffer as needed
   private static byte[] readAll(InputStream stream) throws IOException {
      int length = 0;
      byte[] data = null;
      int read;
      do {
         if (data == null) {
            data = new byte[128];
         } else {
            byte[] grown = new byte[data.length << 1];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
         }

         // Each read asks for only the free space after length. The loop ends as soon as a read
         // returns 0 or -1, so a read that returns 0 also ends the data.
         if ((read = stream.read(data, length, data.length - length)) > 0) {
            length += read;
         }
      } while (read > 0);

      byte[] result = new byte[length];
      System.arraycopy(data, 0, result, 0, length);
      return result;
   }

   /**
    * Draws nothing unless a selection end exists. The end mark is drawn with flag false only when
    * a start also exists; then the start mark is drawn with true. With no start, the end mark
    * itself is drawn with true. Each mark uses the first three entries of getCharBounds, with
    * scrollY added to the second.
    */
   private void drawSelection(Graphics g, FormPanel panel) {
      if (panel.selEndItem >= 0) {
         int y = panel.scrollY;
         int[] bounds = panel.getCharBounds(panel.selEndItem, panel.selEndSub, panel.selEndChar);
         if (panel.selStartItem >= 0) {
            this.style.drawShadow(g, bounds[0], bounds[1] + y, bounds[2], false);
            bounds = panel.getCharBounds(panel.selStartItem, panel.selStartSub, panel.selStartChar);
         }

         this.style.drawShadow(g, bounds[0], bounds[1] + y, bounds[2], true);
      }
   }

   /**
    * Buffered redraw of the whole page. It draws the page's borders, then every node that the
    * buffer reports visible once its bounds are shifted by the scroll offsets, with coordinates
    * passed unfocused so adjustX and adjustY add the scroll.
    */
   private void drawItems(FormPanel panel, Graphics g) {
      DataBlock page = panel.page;
      this.drawBorders(page, panel, false, g);
      int count = page.primaryBuffer.size();

      for (int i = 0; i < count; ++i) {
         LayoutNode node = (LayoutNode) page.primaryBuffer.getObject(i);
         Rect bounds = node.getBounds();
         // On the page whose cache id is "1", nodes with text in attribute 148 are tested 6 pixels
         // taller, so content drawn below their box still counts as visible.
         if (PageCacheManager.getInstance().currentPageId.equals("1") && ByteUtil.hasText(node.getString((short) 148))) {
            bounds.height += 6;
         }

         if (buffer.isVisible(bounds.left + panel.scrollX, bounds.top + panel.scrollY, bounds.width, bounds.height)) {
            // Index-1 nodes at left 7 that have text in attribute 148 and are not hidden get two
            // divider lines: one under the node up to 6 pixels from the right edge, and one
            // vertical line down the middle of the screen.
            if (node.index == 1 && ByteUtil.hasText(node.getString((short) 148)) && !node.hidden && node.left == 7) {
               int y = this.adjustY(panel, node.top, false);
               this.style.drawDivider(g, node.left - 4, y + node.height + 1, BrowserConfig.screenWidth - 6, y + node.height + 1);
               this.style.drawDivider(g, BrowserConfig.screenWidth / 2 - 1, y + 1, BrowserConfig.screenWidth / 2 - 1, y + node.height + 1);
            }

            this.drawNode(node, g, panel, false);
         } else if (node.kind == 36) {
            panel.removeImage(node.getString((short) 148));
         }
      }

   }

   /**
    * Dispatches on node.kind. Hidden nodes draw nothing, and attribute 12 is read once because
    * kinds 11 and 15 choose their sub-style from it. FormField nodes of several kinds go to
    * drawInput. Kinds not listed draw nothing.
    */
   private void drawNode(LayoutNode node, Graphics g, FormPanel panel, boolean focused) {
      if (node.hidden) {
         return;
      }

      int shape = node.getInt((short) 12);
      switch (node.kind) {
         case 3:
         case 49:
            if (node instanceof FormField) {
               this.drawInput(panel, g, (FormField) node, focused);
               return;
            }

            this.drawElement(node, g, panel, false, focused);
            return;
         case 11:
            // Shape 62 draws the text from attribute 157 at the node's left edge, in attribute 7's
            // colour, or black when that colour is unset, shown by Integer.MIN_VALUE.
            if (shape == 62) {
               int y = this.adjustY(panel, node.top, false);
               int color;
               if ((color = node.getInt((short) 7)) != Integer.MIN_VALUE) {
                  g.setColor(color);
               } else {
                  g.setColor(0);
               }

               String text;
               if ((text = node.getString((short) 157)) != null) {
                  g.drawString(text, node.left, y, 0);
               }

               return;
            }

            if (shape == 91) {
               this.drawShape(panel, g, node);
               return;
            }
            break;
         case 15:
            if (node instanceof FormField) {
               this.drawInput(panel, g, (FormField) node, focused);
               return;
            }

            if (shape == 43) {
               int y = this.adjustY(panel, node.top, false);
               int color;
               if ((color = node.getInt((short) 7)) != Integer.MIN_VALUE) {
                  g.setColor(color);
               } else {
                  g.setColor(0);
               }

               // A node taller than 1 pixel is filled as a block; a 1-pixel node is drawn as a
               // single line across its width.
               if (node.height > 1) {
                  g.fillRect(node.left, y, node.width, node.height);
                  break;
               }

               g.drawLine(node.left, y, node.left + node.width, y);
               return;
            }

            // With a non-inverted theme, kind 15 fills its background and draws its borders. For
            // panel type "1" the fill grows 3 pixels left, right and up from the unadjusted left.
            // Example: left 10 and width 50 fill from x 7, 56 pixels wide.
            if (!this.style.inverted) {
               int x = this.adjustX(panel, node.left, focused);
               int y = this.adjustY(panel, node.top, focused);
               if (panel.type.equalsIgnoreCase("1")) {
                  fillBackground(g, node.left - 3, y - 3, node.width + 6, node.height + 3, node.getInt((short) 8));
               } else {
                  fillBackground(g, x, y, node.width, node.height, node.getInt((short) 8));
               }

               this.drawBorders(node, panel, focused, g);
               return;
            }
            break;
         case 19:
            this.drawInput(panel, g, (FormField) node, focused);
            return;
         case 21: {
            if (node instanceof FormField) {
               this.drawInput(panel, g, (FormField) node, focused);
               return;
            }

            String label;
            // A missing or empty label falls back to a translated default text.
            if ((label = node.getString((short) 160)) == null || label.length() <= 0) {
               label = LanguageSettings.translate("qtj_game_ok");
            }

            int x = this.adjustX(panel, node.left, focused);
            int y = this.adjustY(panel, node.top, focused);
            Layout.drawButtonLabel(focused && this.style.isEnabled(), x, y, node.width, node.height, label, g);
            return;
         }
         case 22:
         case 23: {
            SelectElement select = (SelectElement) node;
            int x = this.adjustX(panel, select.left, focused);
            int y = this.adjustY(panel, select.top, focused);
            // The drawn width is cut so the right edge stays 2 pixels inside the view. Example:
            // viewWidth 240, x 200 and width 60 give 38.
            int w = x + select.width > panel.viewWidth - 2 ? panel.viewWidth - 2 - x : select.width;
            // Kind 23 is changed to kind 22 with height 18 on its first draw. The change is stored
            // in the node, so later layout and hit testing see the new values.
            if (select.kind == 23) {
               select.height = 18;
               select.kind = 22;
            }

            FormValue option;
            // The combo box is drawn only when there are options and the one at selectedIndex has
            // a label, so selectedIndex must be a valid position whenever options exist.
            if (select.options.size() > 0 && (option = (FormValue) select.options.elementAt(select.selectedIndex)).label != null) {
               Layout.drawComboBox(option.label, focused, x, y, w, select.height, panel.fontSize, g);
            }

            return;
         }
         case 30:
            this.drawInput(panel, g, (FormField) node, focused);
            return;
         case 36: {
            Image image = null;
            String src = node.getString((short) 148);
            String alt = null;
            // The image is looked up first in the panel's map for its type, then through the page
            // loader. A found image is stored back in the panel, and attribute 72 supplies the
            // alternate text when no image is available.
            if (src != null) {
               if (panel.type.equals("1")) {
                  image = (Image) panel.focusedImages.get(src);
               } else {
                  image = (Image) panel.normalImages.get(src);
               }

               if (image == null) {
                  image = PageLoader.getInstance().getImage(src);
               }

               if (image != null) {
                  if (panel.type.equals("1")) {
                     panel.addFocusedImage(src, image);
                  } else {
                     panel.addImage(src, image);
                  }
               } else {
                  alt = node.getString((short) 72);
               }

               // If the source contains the icon name checked here and no image was found, that
               // bundled icon is loaded and cached under the source key.
               if (image == null && src != null && -1 != src.indexOf("qb_hot.png") && (image = BrowserConfig.loadIcon("qb_hot.png", 0, 0, 0, 0, false)) != null) {
                  panel.addFocusedImage(src, image);
               }
            }

            // Panels are clipped to the buffer's dirty rectangle when buffering, otherwise to the
            // Graphics clip, so only the part being redrawn is painted.
            Rect area = this.bufferEnabled && buffer != null ? buffer.dirtyRect : ByteUtil.getClipRect(g);
            int x = this.adjustX(panel, node.left, focused);
            int y = this.adjustY(panel, node.top, focused);
            if (focused) {
               // A focused node in state 1 is scaled to the node's size and drawn at node.left,
               // which has no scroll added. The frame icon is used only when it is exactly 4
               // pixels larger each way: a 60 by 60 node needs a 64 by 64 frame drawn 2 pixels up
               // and left. Otherwise a two-pixel outline is drawn.
               if (node.state == 1) {
                  if (image != null) {
                     if (image.getWidth() != node.width || image.getHeight() != node.height) {
                        image = ByteUtil.scaleImage(image, node.width, node.height);
                     }

                     this.style.drawPanel(g, image, alt, panel.fontSize, node.left, y, node.width, node.height, area);
                  }

                  Image frame;
                  if ((frame = BrowserConfig.loadIcon("speed_dialog_frame.png", 0, 0, 0, 0, false)) != null && (frame.getWidth() != node.width + 4 || frame.getHeight() != node.height + 4)) {
                     frame = null;
                  }

                  if (frame == null) {
                     g.setColor(this.style.pickIconColor(true, false, true, focused));
                     Layout.drawOutline(node.left, y, node.width, node.height, g);
                     Layout.drawOutline(node.left + 1, y + 1, node.width - 2, node.height - 2, g);
                  } else {
                     g.drawImage(frame, node.left - 2, y - 2, 20);
                  }
               } else {
                  // In other focused states the image itself is painted only when no buffer
                  // exists. The outline is always drawn.
                  if (buffer == null) {
                     this.style.drawPanel(g, image, alt, panel.fontSize, x, y, node.width, node.height, area);
                  }

                  g.setColor(this.style.pickIconColor(true, false, true, focused));
                  Layout.drawOutline(node.left, y, node.width, node.height, g);
                  Layout.drawOutline(node.left + 1, y + 1, node.width - 2, node.height - 2, g);
               }
            } else if (PageCacheManager.getInstance().currentPageId.equals("1")) {
               // On the page with cache id "1", a source that parses as a number is drawn
               // unscaled, offset 2 pixels right and 5 down. Integer.parseInt throws
               // NumberFormatException for null too, so a null source takes the scaling branch.
               try {
                  Integer.parseInt(src);
                  this.style.drawPanel(g, image, alt, panel.fontSize, node.left + 2, y + 5, node.width, node.height, area);
               } catch (NumberFormatException e) {
                  Image scaled = image;
                  if (image != null && (image.getWidth() != node.width || image.getHeight() != node.height)) {
                     scaled = ByteUtil.scaleImage(image, node.width, node.height);
                  }

                  this.style.drawPanel(g, scaled, alt, panel.fontSize, node.left, y, node.width, node.height, area);
               }
            } else {
               this.style.drawPanel(g, image, alt, panel.fontSize, x, y, node.width, node.height, area);
            }

            // For state-1 nodes whose source contains the checked substring, a badge is drawn at
            // the bottom-right corner while any of the three new-item flags or counts is set. The
            // event is counted once and guarded by badgeCounted.
            if (node.state == 1 && (BrowserConfig.newCheckIn || BrowserConfig.newMessage || BrowserConfig.pendingCount > 0) && src != null && src.indexOf("Facebook") != -1) {
               Image badge = BrowserConfig.loadIcon("facebook_new.png", 0, 0, 0, 0, false);
               this.style.drawPanel(g, badge, alt, panel.fontSize, node.left + (node.width - badge.getWidth()), y + (node.height - badge.getHeight() + 2), badge.getWidth(), badge.getHeight(), area);
               if (!BrowserConfig.badgeCounted) {
                  BrowserConfig.badgeCounted = true;
                  BrowserMenu.countEvent("Facebook_icon");
               }

               return;
            }
            break;
         }
         case 50: {
            String label = node.getString((short) 203);
            DataBuffer siblings = node.source.primaryBuffer;
            // nextVisible is true only when a following sibling exists in the same source buffer
            // and is not hidden. The item's level comes from attribute 157, cut down to a byte.
            int next = siblings.indexOf(node) + 1;
            boolean nextVisible = false;
            if (next < siblings.size()) {
               nextVisible = !((LayoutNode) siblings.getObject(next)).hidden;
            }

            byte level = (byte) node.getInt((short) 157);
            this.style.drawMenuItem(label, level, focused, nextVisible, this.adjustX(panel, node.left, focused), this.adjustY(panel, node.top, focused), node.width, node.height, g, panel.fontSize);
            return;
         }
         case 28673:
            this.style.drawRightBar(node.left, this.adjustY(panel, node.top, false), node.width, node.height, g);
            break;
         default:
            break;
      }
   }

   /**
    * The shape is drawn in attribute 7's colour, or black when unset, as a square of the shorter
    * side centred along the longer side. Example: 40 by 20 gives size 20 and x plus 10. Kind 0 is
    * a filled circle, 1 a filled square, 2 an outlined circle, and any other kind draws nothing.
    */
   private void drawShape(FormPanel panel, Graphics g, LayoutNode node) {
      int kind = node.getInt((short) 157);
      int y = this.adjustY(panel, node.top, false);
      int x = node.left;
      int color;
      if ((color = node.getInt((short) 7)) != Integer.MIN_VALUE) {
         g.setColor(color);
      } else {
         g.setColor(0);
      }

      // centre a square of the shorter side
      int size;
      if (node.width > node.height) {
         size = node.height;
         x += (node.width - node.height) / 2;
      } else {
         size = node.width;
         y += (node.height - node.width) / 2;
      }

      switch (kind) {
         case 0:
            g.fillArc(x, y, size, size, 0, 360);
            return;
         case 1:
            g.fillRect(x, y, size, size);
            return;
         case 2:
            g.drawArc(x, y, size, size, 0, 360);
            break;
         default:
            break;
      }
   }

   /**
    * Called from drawNode with focused in the absolute slot. So a focused element is placed
    * without scroll offsets, while the caller's translation positions it.
    */
   private void drawElement(LayoutNode node, Graphics g, FormPanel panel, boolean highlighted, boolean absolute) {
      if (node.isInteractive()) {
         highlighted = true;
      }

      if (!PageCacheManager.getInstance().currentPageId.equals("1")) {
         panel.items.indexOf(node);
      }

      boolean visited = false;
      // Visited state comes from looking up attribute 110 in the panel's visited links. Any
      // exception from the lookup leaves the link unvisited.
      if (panel.visitedLinks != null) {
         try {
            if (null != node.getString((short) 110)) {
               visited = panel.visitedLinks.get(node.getString((short) 110)) != null;
            }
         } catch (Exception e) {
         }
      }

      boolean matching = panel.isMatching(node);
      String decoration;
      boolean underline = (decoration = node.getString((short) 151)) != null && decoration.indexOf("underline") != -1;
      // row is the node's position in the page buffer. drawText compares it with the selection's
      // start and end items to decide which runs are highlighted.
      int row = panel.page.primaryBuffer.indexOf(node);
      if (node.children == null) {
         int y = this.adjustY(panel, node.top, absolute);
         fillBackground(g, node.left, y, node.width, node.height, node.getInt((short) 8));
         if (node.getString((short) 155) != null) {
            this.drawText(g, panel, node, highlighted, visited, absolute, underline, matching, row, 0);
         }
      } else {
         int count = node.children.length;

         for (int i = 0; i < count; ++i) {
            LayoutNode fragment;
            if ((fragment = node.children[i]).getString((short) 155) != null) {
               boolean onScreen;
               // Fragments are culled one by one. When buffering and not absolute, the buffer
               // decides visibility; otherwise the fragment is tested against the view in page
               // coordinates. Example: scrollY -100 and viewHeight 300 keep fragments that overlap
               // rows 100 to 400.
               if (this.bufferEnabled && !absolute) {
                  onScreen = buffer.isVisible(fragment.left + panel.scrollX, fragment.top + panel.scrollY, fragment.width, fragment.height);
               } else {
                  onScreen = fragment.top < -panel.scrollY + panel.viewHeight && fragment.top + fragment.height > -panel.scrollY && fragment.left < -panel.scrollX + panel.viewWidth && fragment.left + fragment.width > -panel.scrollX;
               }

               if (onScreen) {
                  this.drawText(g, panel, fragment, highlighted, visited, absolute, underline, matching, row, i);
               }
            }
         }
      }

   }

   /**
    * Draws the text from attribute 155 in the colour the theme chooses for highlight, visited and
    * match states. A node with no text draws nothing.
    */
   private void drawText(Graphics g, FormPanel panel, LayoutNode node, boolean highlighted, boolean visited, boolean absolute, boolean underline, boolean matching, int row, int col) {
      String text;
      if ((text = node.getString((short) 155)) == null) {
         return;
      }

      int x = adjustX(panel, node.left, absolute);
      int y = adjustY(panel, node.top, absolute);
      int color = node.getInt((short) 7);
      color = this.style.pickTextColor(color, highlighted, visited, matching, style.isEnabled(), absolute, absolute);
      // Text inside the selection is split into three runs. Example: "hello" selected from 1 to 3
      // draws "h" normally, "el" highlighted from width("h"), and "lo" normally from width("hel").
      // The runs are placed at node.left plus scrollX rather than through adjustX.
      if (panel.selStartItem >= 0 && panel.selEndItem >= 0 && row >= panel.selStartItem && row <= panel.selEndItem) {
         if (row != panel.selStartItem || col >= panel.selStartSub) {
            if (row != panel.selEndItem || col <= panel.selEndSub) {
               int startIndex = -1;
               int endIndex = -1;
               Font font = BrowserConfig.getFontBySize(panel.fontSize);
               if (row == panel.selStartItem && col == panel.selStartSub) {
                  startIndex = panel.selStartChar;
               }

               if (row == panel.selEndItem && col == panel.selEndSub) {
                  endIndex = panel.selEndChar;
               }

               if (startIndex == -1) {
                  startIndex = 0;
               }

               if (endIndex == -1) {
                  endIndex = text.length();
               }

               if (startIndex > 0) {
                  g.setColor(color);
                  drawTextLine(g, text.substring(0, startIndex), node.left + panel.scrollX, y, node.width, node.height, underline, absolute, matching, panel.fontSize);
               }

               if (endIndex < text.length()) {
                  x = node.left + font.stringWidth(text.substring(0, endIndex));
                  g.setColor(color);
                  drawTextLine(g, text.substring(endIndex, text.length()), x + panel.scrollX, y, node.width, node.height, underline, absolute, matching, panel.fontSize);
               }

               // Clamps the end index before it is used as a substring bound for the selected run
               // and its highlight width.
               if (endIndex > text.length()) {
                  endIndex = text.length();
               }

               // row is reused from here on to hold the pixel x where the selected run starts.
               row = node.left + font.stringWidth(text.substring(0, startIndex));
               g.setColor(this.style.getHeaderColor());
               g.fillRect(row + panel.scrollX, y, font.stringWidth(text.substring(startIndex, endIndex)), node.height);
               g.setColor(this.style.getFooterColor());
               drawTextLine(g, text.substring(startIndex, endIndex), row + panel.scrollX, y, node.width, node.height, underline, absolute, matching, panel.fontSize);
            } else {
               g.setColor(color);
               drawTextLine(g, text, node.left + panel.scrollX, y, node.width, node.height, underline, absolute, matching, panel.fontSize);
            }
         } else {
            g.setColor(color);
            drawTextLine(g, text, node.left + panel.scrollX, y, node.width, node.height, underline, absolute, matching, panel.fontSize);
         }
      } else {
         g.setColor(color);
         // Index-2 nodes get leading spaces until the default font measures at least 29 pixels,
         // then the line is cut to the node's width and drawn with the node, so absolute drawing
         // can give it the framed style.
         if (2 == node.index) {
            String spaces;
            for (spaces = " "; UiTheme.defaultFont.stringWidth(spaces) < 29; spaces = new StringBuffer().append(spaces).append(" ").toString()) {
            }

            text = new StringBuffer().append(spaces).append(text).toString();
         }

         if (2 == node.index) {
            drawStyledText(node, g, ByteUtil.truncateText(text, node.width, UiTheme.defaultFont, BrowserConfig.getCharWidth(0)), x, y, node.width, node.height, underline, absolute, matching, panel.fontSize);
         } else {
            drawTextLineAt(g, text, x, y, node.width, node.height, underline, absolute, matching, panel.fontSize, panel, col);
         }
      }

   }

   /**
    * Adds scrollY only when buffering and not drawing absolute. A null panel leaves the value
    * unchanged. Example: top 500 and scrollY -300 give 200.
    */
   private int adjustY(FormPanel panel, int value, boolean absolute) {
      if (!absolute && this.bufferEnabled) {
         if (panel != null) {
            value = value + panel.scrollY;
         }

         return value;
      } else {
         return value;
      }
   }

   /**
    * Horizontal twin of adjustY: adds scrollX under the same two conditions.
    */
   private int adjustX(FormPanel panel, int value, boolean absolute) {
      if (!absolute && this.bufferEnabled) {
         if (panel != null) {
            value = value + panel.scrollX;
         }

         return value;
      } else {
         return value;
      }
   }

   /**
    * Skips the fill when the colour is unset, shown by Integer.MIN_VALUE, or is -1. Otherwise
    * fills with the colour adjusted for the brightness level.
    */
   private static void fillBackground(Graphics g, int x, int y, int w, int h, int c) {
      if (c != Integer.MIN_VALUE && c != -1) {
         g.setColor(ByteUtil.resolveColor(c, BrowserConfig.brightnessLevel));
         g.fillRect(x, y, w, h);
      }
   }

   /**
    * Marks the whole buffer for redraw. It does nothing when buffering is off.
    */
   public final void reset() {
      if (this.bufferEnabled) {
         buffer.invalidate();
      }
   }

   /**
    * The buffer is re-initialised only when the size really changes, so repeated calls with the
    * same size keep the cached image.
    */
   public final void resize(int newWidth, int newHeight) {
      if (newWidth != this.width || newHeight != this.height) {
         this.width = newWidth;
         this.height = newHeight;
         if (this.bufferEnabled) {
            buffer.init(0, 0, this.width, this.height);
         }
      }

   }

   /**
    * Passes no panel and column -1 through drawTextLineAt.
    */
   private void drawTextLine(Graphics g, String text, int x, int y, int w, int h, boolean underline, boolean absolute, boolean matching, byte size) {
      this.drawTextLineAt(g, text, x, y, w, h, underline, absolute, matching, size, null, -1);
   }

   /**
    * Forwards with a null node, so the index-based framed style in drawStyledText is never used
    * for these lines.
    */
   private void drawTextLineAt(Graphics g, String text, int x, int y, int w, int h, boolean underline, boolean absolute, boolean matching, byte size, FormPanel panel, int col) {
      this.drawStyledText(null, g, text, x, y, w, h, underline, absolute, matching, size);
   }

   /**
    * Centres one line vertically: with h 20 and a getCharWidth value of 14, textY is y plus 3.
    * When absolute, a node with a nonzero index gets a three-colour bevel and the accent text
    * colour; otherwise the box is filled and the previous colour is restored. The optional
    * underline runs at textY plus that value across w pixels.
    */
   private void drawStyledText(LayoutNode node, Graphics g, String text, int x, int y, int w, int h, boolean underline, boolean absolute, boolean matching, byte size) {
      int baselineShift = -BrowserConfig.getMetric(size);
      byte lineHeight = BrowserConfig.getCharWidth(size);
      int textY = y + (h - lineHeight) / 2;
      int color = g.getColor();
      if (absolute) {
         if (node != null && 0 != node.index) {
            int[] colors = this.style.getGradientColors();
            g.setColor(colors[0]);
            g.fillRect(x, y, w, 1);
            g.fillRect(x, y, 1, h);
            g.setColor(colors[1]);
            g.fillRect(x, y + 1, w, 1);
            g.fillRect(x + 1, y + 1, 1, h - 1);
            g.setColor(colors[2]);
            g.fillRect(x + 2, y + 2, w - 2, h - 2);
            g.setColor(this.style.getAccentColor());
         } else {
            g.setColor(this.style.pickIconColor(true, matching, true, true));
            g.fillRect(x, y, w, h);
            g.setColor(color);
         }
      }

      g.drawString(text, x, textY + baselineShift, 20);
      if (underline) {
         g.drawLine(x, textY + lineHeight, x + w - 1, textY + lineHeight);
      }

   }

   /**
    * Draws a form field by its inputType. Type 9 draws nothing, and a null Graphics or field
    * raises NullPointerException. Unlisted types draw nothing.
    */
   private void drawInput(FormPanel panel, Graphics g, FormField field, boolean focused) {
      if (g != null && field != null) {
         byte kind;
         if ((kind = field.inputType) == 9) {
            return;
         }

         int x = this.adjustX(panel, field.left, focused);
         int y = this.adjustY(panel, field.top, focused);
         int clippedWidth = x + field.width > panel.viewWidth - 2 ? panel.viewWidth - 2 - x : field.width;
         String hint = field.getString((short) 215);
         switch (kind) {
            case 0: {
               String text;
               if ((text = field.text) == null) {
                  text = "";
               }

               Theme.drawLabel(text, hint, g.getFont(), x, y, field.width, field.height, field.textIndent, focused, focused, false, field.editing, g);
               return;
            }
            case 1: {
               String text = field.text;
               // The password type shows one '*' for each character, so the drawn width follows
               // the real length.
               if (field.text != null) {
                  StringBuffer masked = new StringBuffer(field.text);

                  for (int i = 0; i < field.text.length(); ++i) {
                     masked.setCharAt(i, '*');
                  }

                  text = masked.toString();
               }

               if (text == null) {
                  text = "";
               }

               Theme.drawLabel(text, hint, g.getFont(), x, y, field.width, field.height, field.textIndent, focused, focused, false, field.editing, g);
               return;
            }
            case 2: {
               String text;
               if ((text = field.text) == null) {
                  text = "";
               }

               // The browse button is as wide as the translated label plus "..." plus 8. The text
               // box takes the rest less a 4-pixel gap. Example: field width 200 and a 60-pixel
               // label give a 68-pixel button and a 128-pixel box, with the button at x plus 132.
               int buttonWidth = g.getFont().stringWidth(new StringBuffer().append(LanguageSettings.translate("qtj_mi_browse")).append("...").toString()) + 8;
               int textWidth = field.width - buttonWidth - 4;
               Theme.drawLabel(text, hint, g.getFont(), x, y, textWidth, field.height, 0, false, false, false, field.editing, g);
               Layout.drawButtonLabel(focused && this.style.isEnabled(), x + 4 + textWidth, y, buttonWidth, field.height, new StringBuffer().append(LanguageSettings.translate("qtj_mi_browse")).append("...").toString(), g);
               return;
            }
            case 3:
               // Check and option boxes force the field to 16 by 16 each time they are drawn,
               // whatever layout gave them.
               field.height = 16;
               field.width = 16;
               this.style.drawCheckedItem(focused, field.checked, x, y, g);
               return;
            case 4: {
               field.height = 16;
               field.width = 16;
               boolean checked = field.checked;
               Image icon;
               if ((icon = BrowserConfig.loadIcon("qb_option_0.png", 0, 0, 0, 0, true)) != null) {
                  if (checked) {
                     // The option sprite holds two 16-pixel frames side by side: the checked frame
                     // starts at x 16 and the unchecked one at 0. Nothing is drawn if the icon
                     // fails to load.
                     Layout.drawImageRegion(icon, x, y, 16, 0, 16, 16, g);
                  } else {
                     Layout.drawImageRegion(icon, x, y, 0, 0, 16, 16, g);
                  }

                  if (focused) {
                     Layout.drawFocusRect(x, y, 16, 16, g);
                  }
               }

               return;
            }
            case 5:
            case 7: {
               String text;
               if ((text = field.text) == null || text.length() <= 0) {
                  text = LanguageSettings.translate("qtj_game_ok");
               }

               Layout.drawButtonLabel(focused && this.style.isEnabled(), x, y, field.width, field.height, text, g);
               return;
            }
            case 6:
               return;
            case 8: {
               String text;
               if ((text = field.text) == null || text.length() <= 0) {
                  text = LanguageSettings.translate("qtj_flux_cleardata");
               }

               Layout.drawButtonLabel(focused && this.style.isEnabled(), x, y, field.width, field.height, text, g);
               return;
            }
            case 10:
            case 11: {
               String label = field.getString((short) 160);
               String url;
               if ((url = field.getString((short) 72)) != null && label != null) {
                  label.trim().length();
               }

               if (kind == 11) {
                  Image icon = BrowserConfig.loadIcon("qb_search.png", 0, 0, 0, 0, false);
                  String title = LanguageSettings.translate("qtj_mi_search");
                  // On screens 128 pixels wide or narrower the search button's title becomes a
                  // single space, so only its icon shows.
                  if (BrowserConfig.screenWidth <= 128) {
                     title = " ";
                  }

                  int buttonHeight = field.height - 2;
                  title.length();
                  this.style.drawButton(title, x, y, clippedWidth - 2, buttonHeight, focused && this.style.isEnabled(), g, BrowserConfig.getCharWidth(panel.fontSize), icon);
                  return;
               }

               if (kind == 10) {
                  Image icon = BrowserConfig.loadIcon("qb_enter_url.png", 0, 0, 0, 0, false);
                  String title = LanguageSettings.translate("qtj_browser_input_url_title");
                  int buttonHeight = field.height - 2;
                  title.length();
                  this.style.drawButton(title, x, y, clippedWidth - 2, buttonHeight, focused && this.style.isEnabled(), g, BrowserConfig.getCharWidth(panel.fontSize), icon);
               }

               return;
            }
            case 12: {
               String text;
               if ((text = field.text) == null) {
                  text = "";
               }

               int lines;
               // The line count comes from attribute 138 and falls back to 1 when unset or not
               // positive. spacing is each line's share of the height minus the font height.
               // Example: height 60 over 3 lines with a 15-pixel font gives 5.
               if ((lines = field.getInt((short) 138)) == Integer.MIN_VALUE || lines <= 0) {
                  lines = 1;
               }

               int spacing = field.height / lines - g.getFont().getHeight();
               Vector wrapped = ByteUtil.wrapText(text, BrowserConfig.getFontBySize(panel.fontSize), field.width - 2, lines);
               Font font = g.getFont();
               int w = field.width;
               int h = field.height;
               field.isInteractive();
               this.style.drawLines(wrapped, font, x, y, w, h, spacing, g);
               if (focused && this.style.isEnabled()) {
                  Layout.drawFocusRect(x, y, field.width, field.height, g);
               }

               return;
            }
            default:
               return;
         }
      }

      throw new NullPointerException();
   }

   /**
    * Inverted themes draw no borders. A uniform border width in attribute 205 draws that many
    * nested outlines, each one pixel further in. Example: border 2 at width 50 gives outlines 50
    * and 46 wide. Only when it is unset are the four side widths and colours read.
    */
   private void drawBorders(LayoutNode node, FormPanel panel, boolean absolute, Graphics g) {
      if (this.style.inverted) {
         return;
      }

      int x = this.adjustX(panel, node.left, absolute);
      int y = this.adjustY(panel, node.top, absolute);
      int border = node.getInt((short) 205);
      int borderColor = node.getInt((short) 206);
      if (border > 0) {
         g.setColor(ByteUtil.resolveColor(borderColor, BrowserConfig.brightnessLevel));

         for (int i = 0; i < border; ++i) {
            Layout.drawOutline(x + i, y + i, node.width - i * 2, node.height - i * 2, g);
         }

         return;
      }

      int left = node.getInt((short) 213);
      int leftColor = node.getInt((short) 214);
      if (left > 0) {
         g.setColor(ByteUtil.resolveColor(leftColor, BrowserConfig.brightnessLevel));
         g.fillRect(x, y, left, node.height);
      }

      int top = node.getInt((short) 207);
      int topColor = node.getInt((short) 208);
      if (top > 0) {
         g.setColor(ByteUtil.resolveColor(topColor, BrowserConfig.brightnessLevel));
         g.fillRect(x, y, node.width, top);
      }

      int right = node.getInt((short) 209);
      int rightColor = node.getInt((short) 210);
      if (right > 0) {
         g.setColor(ByteUtil.resolveColor(rightColor, BrowserConfig.brightnessLevel));
         g.fillRect(x + node.width - right, y, right, node.height);
      }

      int bottom = node.getInt((short) 211);
      int bottomColor = node.getInt((short) 212);
      if (bottom > 0) {
         g.setColor(ByteUtil.resolveColor(bottomColor, BrowserConfig.brightnessLevel));
         g.fillRect(x, y + node.height - bottom, node.width, bottom);
      }
   }

   /**
    * The popup's left adds scrollX, but its top is in page coordinates, so the caller must
    * translate by scrollY first. Each row is the font height plus the theme border width, and the
    * box is 4 pixels taller than its rows. The final rectangle is stored in the select's
    * listBounds.
    */
   private void drawDropdown(FormPanel panel, Graphics g, SelectElement select, boolean below, int rows) {
      if (g != null && select != null) {
         Rect popup;
         (popup = new Rect()).left = select.left + panel.scrollX;
         popup.width = select.width;
         short rowHeight = (short) (g.getFont().getHeight() + this.style.getBorderWidth());
         if (below) {
            popup.top = (short) (select.top + select.height);
            popup.height = rowHeight * rows + 4;
         } else {
            popup.height = rowHeight * rows + 4;
            popup.top = select.top - popup.height;
         }

         if (popup.left + popup.width > panel.viewWidth - 2) {
            popup.width = panel.viewWidth - 2 - popup.left;
         }

         this.style.drawFrame(popup.left, popup.top, popup.width, popup.height, g);
         select.listBounds = popup;
         int top = select.topIndex;
         // options following a group header are indented
         int indent = 0;
         int shown = Math.min(select.options.size(), rows);
         // The rows that are present are centred in the box. Example: 5 rows of 16 give height 84;
         // with 3 options, margin is (84 minus 48) divided by 2, which is 18.
         int margin = (popup.height - shown * rowHeight) / 2;

         for (int i = top; i < top + rows && i <= select.options.size() - 1; ++i) {
            Object entry;
            if ((entry = select.options.elementAt(i)) instanceof FormValue) {
               FormValue option;
               String label;
               if ((label = ByteUtil.truncateText((option = (FormValue) entry).label, popup.width - 4 - 2, g.getFont(), BrowserConfig.getCharWidth(panel.fontSize))) != null && label.length() > 0) {
                  char[] chars = label.toCharArray();
                  short rowY = (short) (popup.top + rowHeight * (i - top) + margin);
                  int textX = popup.left + 2;
                  if (indent > 0) {
                     textX += 10;
                  }

                  if (select.multiple) {
                     this.style.drawSelectableText(chars, option.selected, select.cursor == i, textX, rowY, popup.width - 4 - 2, rowHeight, this.style.getBorderWidth(), g);
                  } else {
                     this.style.drawCheckableText(chars, select.cursor == i, textX, rowY, popup.width - 4 - 2 - 4, rowHeight, g);
                  }
               }

               // A group header sets indent to its kind, and each option after it counts indent
               // down by one, so that many following options are drawn 10 pixels further right.
               --indent;
            } else if (entry instanceof Tag) {
               Tag group;
               indent = (group = (Tag) entry).kind;
               char[] chars = group.text == null ? null : group.text.toCharArray();
               // A cursor resting on row 0 is moved down one row when a group header is drawn.
               if (select.cursor == 0) {
                  ++select.cursor;
               }

               if (chars != null && chars.length > 0) {
                  short rowY = (short) (popup.top + rowHeight * (i - top) + margin);
                  Font font = g.getFont();
                  g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, font.getSize()));
                  this.style.drawCheckableText(chars, false, popup.left + 2, rowY, popup.width - 4 - 2 - 4, rowHeight, g);
                  g.setFont(font);
               }
            }
         }

         // The scrollbar is drawn only when there are more options than visible rows, with
         // position and total scaled by the row height.
         if (rows < select.options.size()) {
            Layout.drawScrollbar(top * rowHeight, select.options.size() * rowHeight, popup.left + popup.width - 1, popup.top + 1, popup.height - 1, g);
         }

         return;
      }

      throw new NullPointerException();
   }

   /**
    * A scroll at least as large as the view resets everything. A vertical scroll while a
    * horizontal offset is pending invalidates everything, because only one axis can wrap at a
    * time. Otherwise offsetY moves modulo height and the exposed strip is marked dirty. Example:
    * height 320 and delta 30 give offsetY 30 and dirty rows 290 to 319; delta -30 gives offsetY
    * 290 and dirty rows 0 to 29.
    */
   public final void scrollBy(int delta) {
      if (this.bufferEnabled) {
         if (Math.abs(delta) >= this.height) {
            this.reset();
         } else {
            OffscreenBuffer buf = buffer;
            buf.horizontal = false;
            if (delta != 0) {
               if (Math.abs(delta) >= buf.height) {
                  buf.invalidate();
               } else if (buf.offsetX != 0) {
                  buf.invalidate();
               } else {
                  // Adding height keeps the sum non-negative before the modulo, which holds
                  // because the absolute value of delta is below height here.
                  buf.offsetY = (buf.offsetY + delta + buf.height) % buf.height;
                  int start = delta > 0 ? buf.height - delta : 0;
                  buf.dirtyRect = ByteUtil.mergeRect(buf.dirtyRect, new Rect(0, start, buf.width, Math.abs(delta)), new Rect(buf.x, buf.y, buf.width, buf.height));
               }
            }
         }
      }

   }

   /**
    * Horizontal twin of scrollBy. A pending vertical offset forces a full invalidate, otherwise
    * offsetX wraps modulo width and the exposed column strip is marked dirty.
    */
   public final void scrollByX(int delta) {
      if (this.bufferEnabled) {
         if (Math.abs(delta) >= this.width) {
            this.reset();
         } else {
            OffscreenBuffer buf = buffer;
            buf.horizontal = true;
            if (delta != 0) {
               if (Math.abs(delta) >= buf.width) {
                  buf.invalidate();
               } else if (buf.offsetY != 0) {
                  buf.invalidate();
               } else {
                  buf.offsetX = (buf.offsetX + delta + buf.width) % buf.width;
                  int start = delta > 0 ? buf.width - delta : 0;
                  buf.dirtyRect = ByteUtil.mergeRect(buf.dirtyRect, new Rect(start, 0, Math.abs(delta), buf.height), new Rect(buf.x, buf.y, buf.width, buf.height));
               }
            }
         }
      }

   }

   /**
    * Enabling creates the shared buffer only if none exists, sized to the current width and
    * height. Disabling drops the shared buffer for every renderer instance.
    */
   public final void setBufferEnabled(boolean enabled) {
      this.bufferEnabled = enabled;
      if (enabled) {
         if (buffer == null) {
            buffer = new OffscreenBuffer();
            buffer.init(0, 0, this.width, this.height);
         }
      } else {
         buffer = null;
      }

   }

   /**
    * Merges the rectangle into the dirty region, limited to the buffer's own bounds. It does
    * nothing when no buffer exists.
    */
   public final void invalidate(Rect rect) {
      if (buffer != null) {
         OffscreenBuffer buf = buffer;
         buf.dirtyRect = ByteUtil.mergeRect(buf.dirtyRect, rect, new Rect(buf.x, buf.y, buf.width, buf.height));
      }

   }
}
