/*
 * Renders text from a bitmap glyph atlas once load succeeds, and until then (or after a failed
 * load) measures and draws with a small bold system font instead. load reads a PNG atlas and a
 * binary table of the character set, per-glyph region tokens, region rectangles, widths and line
 * metrics, and it builds extra colour pages by patching the PNG palette with the byte arrays given
 * to the constructor. drawString saves the Graphics clip, clips to each glyph region so only that
 * part of the atlas shows, then restores the clip. paginate runs wrapText, which relies on
 * charWidth, and then groups the wrapped lines into pages.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//位图字体，未加载时退回系统字体
public final class BitmapFont {

    /**
     * Number of colour pages: 1 when the constructor gets null, otherwise one per palette array.
     */
    public int pageCount;

    /**
     * Palette bytes per page; entry 0 is never read because page 0 is the unmodified PNG.
     */
    private byte[][] pageData;

    private Image[] pages;
    private String charSet;
    /**
     * charWidths and charTokens are indexed by a character's position in charSet; each regions row
     * is {x, y, width, height} in the atlas, read as unsigned bytes.
     */
    private int[] charWidths;
    private int[][] charTokens;
    private int[][] regions;
    private int lineHeight;
    private int baseline;
    private int spaceWidth;
    /**
     * Only the value 1 adds the extra bold pixel and the second draw; the constructor sets 0.
     */
    private int boldMode;
    public int charSpacing;
    /**
     * Selects pages[colorMode] when loaded, and one of two fixed colours in the fallback path.
     */
    private int colorMode = 0;
    private Font systemFont;
    private boolean textLoaded = false;

    /**
     * Lazily built on the first crc32 call and shared by all instances.
     */
    private static int[] CRC_TABLE;

    public BitmapFont() {
        this(null);
    }

    public BitmapFont(byte[][] p) {
        if (p == null) {
            pageCount = 1;
        } else {
            pageCount = p.length;
        }

        pageData = p;
        systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        boldMode = 0;
    }

    /**
     * Values above pageCount - 1 fall back to 0; with pageCount 2, mode 5 becomes 0.
     */
    public final void setColorIndex(int mode) {
        if (mode > pageCount - 1) {
            mode = 0;
        }

        colorMode = mode;
    }

//    获得行高
    public final int getLineHeight() {
        return textLoaded ? lineHeight : systemFont.getHeight();
    }

//计算字符串的像素宽度
    public final int stringWidth(String text) {
        if (text == null || text.length() == 0) {
            return 0;
        }

        if (textLoaded) {
            int width = 0;

            for (int i = 0; i < text.length(); i++) {
                width += charWidth(text.charAt(i)) + charSpacing;
            }

//粗体模式多占一个像素
            if (boldMode == 1) {
                width++;
            }

            return width - charSpacing;
        } else {
            return systemFont.stringWidth(text);
        }
    }

//    单个字符宽度
    public final int charWidth(char ch) {

        if (textLoaded) {
            int width = 0;
            int index = -1;

            if (ch == ' ') {
                width = spaceWidth;
            } else {
                index = charSet.indexOf(ch);
                if (-1 != index) {
                    width = charWidths[index];
                }
            }

            return width;
        } else {
            return systemFont.charWidth(ch);
        }

    }

//绘制字符串，锚点含义同 Graphics
    public final void drawString(Graphics graphics,
            String string,
            int x,
            int y,
            int anchorMode) {
        if (string == null || string.length() == 0) {
            return;
        }

        if (textLoaded) {
            int dstY;
            int dstX;
            int index = 0;
            dstX = x;
            dstY = y;
//水平对齐
            if ((Graphics.LEFT & anchorMode) == 0) {
                if ((Graphics.HCENTER & anchorMode) != 0) {
                    dstX = x - stringWidth(string) / 2;
                } else if ((Graphics.RIGHT & anchorMode) != 0) {
                    dstX = x - stringWidth(string);
                }
            }

//垂直对齐
            if ((Graphics.BASELINE & anchorMode) != 0) {
                dstY = y + baseline;
            } else if ((Graphics.TOP & anchorMode) != 0) {
                dstY = y + baseline;
            } else if ((Graphics.BOTTOM & anchorMode) != 0) {
                dstY = y - (lineHeight - baseline);
            } else if ((Graphics.VCENTER & anchorMode) != 0) {
                dstY = y + lineHeight / 2 - (lineHeight - baseline);
            }
            // clipTo intersects each glyph with this saved clip; an exception in the loop, such as
            // a bad region index or a null page, is swallowed so the clip is still restored.
            saveClip(graphics);
            try {
                for (index = 0; index < string.length(); index++) {
                    char ch = string.charAt(index);
                    int ci = charSet.indexOf(ch);

                    if (ch == ' ') {
                        dstX += spaceWidth + charSpacing;
                    } else if (-1 != ci) {
                        // A character with a null token (length byte -1 in the data) draws nothing
                        // and does not advance dstX.
                        if (charTokens[ci] != null) {
//每个字形由若干 (区域序号, x偏移, y偏移) 组成
                            final int[] token = charTokens[ci];

                            for (int i = 0; i < token.length / 3; i++) {

                                int sIndex = token[i * 3];
                                int spriteX = token[i * 3 + 1];
                                int spriteY = token[i * 3 + 2];
                                int sX = regions[sIndex][0];
                                int sY = regions[sIndex][1];
                                int width = regions[sIndex][2];
                                int height = regions[sIndex][3];

                                drawGlyph(graphics,
                                        pages[colorMode],
                                        dstX + spriteX,
                                        dstY + spriteY,
                                        sX,
                                        sY,
                                        width,
                                        height);

                                if (boldMode == 1) {
                                    drawGlyph(graphics,
                                            pages[colorMode],
                                            dstX + spriteX + 1,
                                            dstY + spriteY,
                                            sX,
                                            sY,
                                            width,
                                            height);
                                }
//                                粗体：右移一像素再画一次
                            }

                            dstX += (charWidths[ci] + charSpacing);
                        }
                    }
                }

            } catch (Exception e) {
            }

            restoreClip(graphics);
        } else {

            // VCENTER is not a valid text anchor for Graphics.drawString, so it is replaced by TOP
            // and y is raised by half the font height less 2.
            graphics.setFont(systemFont);
            if ((Graphics.VCENTER & anchorMode) != 0) {
                anchorMode &= ~Graphics.VCENTER;
                anchorMode |= Graphics.TOP;
                y -= systemFont.getHeight() / 2 - 2;
            }

            // colorMode 0 gets one fixed colour and every other mode the other.
            if (colorMode == 0) {
                graphics.setColor(0xFF9C00);
            } else {
                graphics.setColor(0x777777);
            }

            graphics.drawString(string, x, y, anchorMode);
        }
    }
//裁剪到字形区域后绘制图集
    private void drawGlyph(Graphics g,
            Image img,
            int dx,
            int dy,
            int sx,
            int sy,
            int sw,
            int sh) {
        if (clipTo(g, dx, dy, sw, sh)) {
            g.drawImage(img,
                    dx - sx,
                    dy - sy,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Any exception leaves textLoaded false so the system font stays in use, though fields
     * assigned before the failure keep their new values.
     */
    public final void load(String imgPath, String dataPath) {
        try {
            if (null == imgPath || null == dataPath) {
                textLoaded = false;
                return;
            }

            pages = new Image[pageCount];
            byte[] imageData = readResource(imgPath);

            pages[0] = Image.createImage(imageData, 0, imageData.length);

            // With a null constructor argument pageCount is 1, so this loop is skipped and
            // pageData is never read; otherwise pageData needs at least pageCount entries.
            for (int i = 1; i < pageCount; i++) {
                        pages[i] = buildPageImage(imageData,
                                pageData[i]);
            }

            DataInputStream dataIS = new DataInputStream(getClass().getResourceAsStream(dataPath));

            // Data layout, in order: an int that is skipped, the UTF character set, a short token
            // count, then per glyph a signed length byte (-1 for none) followed by that many
            // (short region index, byte x offset, byte y offset) triples, a short region count
            // with four bytes each, a short width count with one signed byte each, and finally
            // signed bytes for lineHeight, baseline, spaceWidth and charSpacing.
            dataIS.readInt();
            charSet = dataIS.readUTF();

            charTokens = new int[dataIS.readShort()][];
            for (int i = 0; i < charTokens.length; i++) {
                int length = dataIS.readByte();

                if (length != -1) {
                    charTokens[i] = new int[length * 3];

                    for (int j = 0; j < length; j++) {
                        charTokens[i][0 + j * 3] = dataIS.readShort();
                        charTokens[i][1 + j * 3] = dataIS.readByte();
                        charTokens[i][2 + j * 3] = dataIS.readByte();
                    }
                }
            }

            regions = new int[dataIS.readShort()][];
            for (int i = 0; i < regions.length; i++) {
                regions[i] = new int[4];
                for (int j = 0; j < 4; j++) {
                    // Masking keeps region coordinates in 0..255.
                    regions[i][j] = 0xFF & dataIS.readByte();
                }
            }

            charWidths = new int[dataIS.readShort()];
            for (int i = 0; i < charWidths.length; i++) {
                charWidths[i] = dataIS.readByte();
            }

            lineHeight = dataIS.readByte();
            baseline = dataIS.readByte();
            spaceWidth = dataIS.readByte();
            charSpacing = dataIS.readByte();
            dataIS.close();

            System.gc();

            textLoaded = true;
        } catch (Exception e) {
            textLoaded = false;
        }
    }

//替换 PNG 的调色板，生成另一种颜色的图像
    public final Image buildPageImage(byte[] pngImage, byte[] colorMap) {
        int j = 0;
        try {
            //查找 PLTE 块数据的起始位置
            for (int i = 16; i < pngImage.length; i++) {
                if (pngImage[i - 3] == 'P' && pngImage[i - 2] == 'L' && pngImage[i - 1] == 'T' && pngImage[i] == 'E') {
                    j = i + 1;
                    break;
                }
            }

            byte[] byteBuffer = new byte[pngImage.length];

            System.arraycopy(pngImage, 0, byteBuffer, 0, pngImage.length);
            System.arraycopy(colorMap, 0, byteBuffer, j, colorMap.length);

            //重新计算 PLTE 块（含类型字段）的 CRC
            int checksum = ~crc32(byteBuffer, j - 4, colorMap.length + 4);

            int count = j + colorMap.length;
            byteBuffer[count++] = (byte) (checksum >> 24);
            byteBuffer[count++] = (byte) (checksum >> 16);
            byteBuffer[count++] = (byte) (checksum >> 8);
            byteBuffer[count] = (byte) checksum;
            return Image.createImage(byteBuffer, 0, byteBuffer.length);
        } catch (Exception e) {
            // load then stores null for this page, and drawing with it ends inside drawString's
            // catch.
            return null;
        }
    }

    private void saveClip(Graphics g) {
        saveClipX = g.getClipX();
        saveClipY = g.getClipY();
        saveClipWidth = g.getClipWidth();
        saveClipHeight = g.getClipHeight();
    }

    private void restoreClip(Graphics g) {
        g.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
    }

//与保存的裁剪区求交，交集为空时返回 false
    private boolean clipTo(Graphics g, int x, int y, int width, int height) {
        int left = Math.max(x, saveClipX);
        int top = Math.max(y, saveClipY);
        int right = Math.min(x + width, saveClipX + saveClipWidth);
        int bottom = Math.min(y + height, saveClipY + saveClipHeight);
        width = right - left;
        height = bottom - top;

        if (width >= 0 && height >= 0) {
            g.setClip(left, top, width, height);
            return true;
        }
        return false;
    }

    private int saveClipX,
            saveClipY,
            saveClipWidth,
            saveClipHeight;

    /**
     * Reads the whole resource in 2048-byte chunks into one array.
     */
    private byte[] readResource(String fileName) throws IOException {
        InputStream is = getClass().getResourceAsStream(fileName);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int len = 0;
        byte[] data = new byte[2048];

        while ((len = is.read(data)) != -1) {
            bo.write(data, 0, len);
        }

        is.close();
        return bo.toByteArray();
    }

//在空格处替换为换行符 '|'，使每行不超过 lineWidth
    private char[] wrapText(String text, int lineWidth) {
        int i;
        int len = text.length();
        int j;
        int currentWidth = 0;
        char[] cData = text.toCharArray();

        int wcs = charWidth(' ');

        for (i = 0; i < len; i++) {
            if (cData[i] == ' ') {
                int wordWidth = 0;
                for (j = i + 1; j < len; j++) {
                    if (cData[j] == ' ' || cData[j] == '|' || cData[j] == '¶') {
                        break;
                    }

                    if (currentWidth + wordWidth > lineWidth) {
                        break;
                    }
                    wordWidth += (charWidth(cData[j]) + charSpacing);
                }

                // With lineWidth 50, currentWidth 40, a space of 4 and a word of 10, 54 > 50, so
                // the space becomes a break.
                if (currentWidth + wordWidth + wcs > lineWidth) {
                    cData[i] = '|';
                } else {
//不满最大行宽
                    currentWidth += wcs;
                }
            }
            // A space just turned into '|' also resets currentWidth to 0 here, starting the new
            // line.
            if (cData[i] == '|' || cData[i] == '¶' || cData[i] == ' ') {
                if (cData[i] == '|' || cData[i] == '¶') {
                    currentWidth = 0;
                }
            } else { 
                currentWidth += (charWidth(cData[i]) + charSpacing);
            }
        }

        return cData;
    }

//按行宽折行，再按高度分页；'¶' 强制分页
    public final String[][] paginate(String string,
            int lineWidth,
            int maxLineCount) {
        Vector pagesInfo = new Vector();
        Vector rowsPerPage = new Vector();

        int remainingLines = maxLineCount / getLineHeight();
        char[] ca;
        StringBuffer line = new StringBuffer();
        for (int i = 0, j = (ca = wrapText(string, lineWidth)).length; i < j; i++) {

            if (ca[i] == '|' || ca[i] == '¶') {
                rowsPerPage.addElement(line.toString());

                line = new StringBuffer();
                remainingLines--;
            } else {
                line.append(ca[i]);
            }
            if (remainingLines <= 0 || ca[i] == '¶') {
                pagesInfo.addElement(rowsPerPage);
                rowsPerPage = new Vector();
                remainingLines = maxLineCount / getLineHeight();
            }
        }

        // The text after the last break always forms a final line and page, so text ending in a
        // break yields a trailing empty line.
        rowsPerPage.addElement(line.toString());
        pagesInfo.addElement(rowsPerPage);
        String textPages[][] = new String[pagesInfo.size()][];
        for (int i = 0; i < textPages.length; i++) {
            Vector v = (Vector) pagesInfo.elementAt(i);

            textPages[i] = new String[v.size()];
            for (int j = 0; j < textPages[i].length; j++) {
                textPages[i][j] = (String) v.elementAt(j);
            }
        }

        return textPages;
    }
//PNG 块使用的 CRC32（未取反）
    private static int crc32(byte[] data, int offset, int length) {
        if (CRC_TABLE == null) {
            CRC_TABLE = new int[256];

            for (int n = 0; n < 256; n++) {
                int c = n;

                for (int k = 8; k > 0; k--) {
                    if ((c & 1) == 1) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }

                CRC_TABLE[n] = c;
            }
        }

        int crc = 0xffffffff;
        int len = length;
        int ptr = offset;

        while (len-- != 0) {
            crc = CRC_TABLE[(crc ^ data[ptr++]) & 0xff] ^ (crc >>> 8);
        }

        return crc;
    }
}
