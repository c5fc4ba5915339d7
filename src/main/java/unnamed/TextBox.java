/*
 * Lays out an array of text lines in a grid and draws them, with each line centered across a width
 * of 320, optionally over a tiled panel. The constructor measures the widest line through layout
 * to set the column width, row height and total row count. draw reads the compact, showPanel and
 * showCursor flags and renders each visible line one character at a time, so that a '#' marker can
 * recolor the next character. It also adds down arrows that bob with GameCanvas.stateTimer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextBox {

    public String[] lines;
    public int x;
    public int y;
    public int visibleRows;
    public int columns;
    public int colWidth;

    public int rowHeight;
    private int offset;
    private int scrollPos;
    private int totalRows;

    boolean showCursor;
    boolean compact;
    boolean showPanel;
    int rowGap;

    public TextBox(String[] text, int startX, int startY, int rows, int colCount, int minWidth) {
        this.offset = 0;
        this.rowGap = 5;
        this.lines = text;

        int lineCount;
        if (text == null) {
            lineCount = 0;
        }
        else {
            lineCount = text.length;
        }

        // Lays the box out at x 8 in a single column; minWidth then raises the measured column
        // width if it is smaller.
        this.layout(lineCount, 8, startY, rows, 1);

        if (this.colWidth < minWidth) {
            this.colWidth = minWidth;
        }

        this.scrollPos = 0;
    }

    private void layout(int lineCount, int startX, int startY, int rows, int colCount) {

        this.x = startX;
        this.y = startY;
        this.visibleRows = rows;
        this.columns = colCount;

        // The column width becomes the width of the widest line plus 2.
        this.colWidth = 0;

        if (this.lines != null) {
            for (int i = 0; i < this.lines.length; ++i) {
                int width;
                if ((width = GameCanvas.gameFont.stringWidth(
                        this.lines[i]))
                        > this.colWidth) {
                    this.colWidth = width;
                }
            }
        }
        this.colWidth += 2;
        this.rowHeight = GameCanvas.lineHeight + 2;
        // Ceiling division: for example, 5 lines in 2 columns gives 2, and since 2*2 < 5 it is
        // raised to 3.
        this.totalRows = lineCount / this.columns;
        if (this.totalRows * this.columns < lineCount) {
            ++this.totalRows;
        }
    }

    public final int getHeight() {
        // Leaves out the gap between rows that draw adds.
        return this.rowHeight * this.visibleRows;
    }

    public final void draw(Graphics graphics) {
        int rowGap = 5;
        if (this.compact) {
            rowGap = 0;
        }
        if (this.showPanel) {
            // The panel height covers the rows and gaps plus 28 of margin, is capped at 240, and
            // is then divided by 16; for example, a row height of 18, a gap of 5 and 3 rows give
            // 23*3-5+28 = 92, which is 5 units.
            int panelHeight = (this.rowHeight + rowGap)
                    * this.visibleRows - rowGap + 20 + 8;
            int panelHeightTiles = (panelHeight > 240 ? 240 : panelHeight)
                    / 16;

            // The panel starts 10 above the text, but snaps to 0 when y is below 7.
            int panelY = this.y - 10 + 3 < 0 ? 0 : this.y - 10;
            GfxUtil.drawPanel(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 0,
                    panelY, 20, panelHeightTiles);

        }

        for (int row = 0; row < this.visibleRows; row++) {
            for (int col = 0; col < this.columns; col++) {
                int cellX = this.x + this.colWidth * col;
                int cellY = this.y + (this.rowHeight + rowGap) * row;
                int lineIndex = row * this.columns + col;
                if (lines != null) {
                    graphics.setColor(0);
                    if (lineIndex < this.lines.length) {
                        int colorDelta = 0;
                        for (int i = 0; i < this.lines[lineIndex].length(); i++) {
                            if (this.lines[lineIndex]
                                    .charAt(i) == '#') {
                                colorDelta++;
                            }
                        }
                        // stringWidth includes each '#' marker, which is never drawn, so the
                        // marker widths are taken off the measured width before centering in 320.
                        int textX = (320 - GameCanvas.gameFont
                                .stringWidth(this.lines[lineIndex]) + colorDelta *
                                GameCanvas.gameFont.charWidth('#')
                        ) / 2;
                        // '#' marks the following character to be drawn in red
                        for (int i = 0; i < this.lines[lineIndex]
                                .length(); i++) {
                            // The marker itself is skipped and the next character is drawn in its
                            // place, so each '#' needs a following character.
                            if (this.lines[lineIndex].charAt(i) == '#') {
                                graphics.setColor(16711680);
                                graphics.drawChar(this.lines[lineIndex].charAt(i + 1),
                                        textX, cellY + (this.rowHeight - GameCanvas.gameFont.getHeight()
                                        >> 1), 0);
                                textX += GameCanvas.gameFont.charWidth(this.lines[lineIndex].charAt(i + 1));
                                i++;
                            } else {
                                graphics.setColor(0);
                                graphics.drawChar(this.lines[lineIndex].charAt(i), textX,
                                        cellY + (this.rowHeight - GameCanvas.gameFont.getHeight()
                                        >> 1),
                                        0);
                                textX += GameCanvas.gameFont.charWidth(this.lines[lineIndex].charAt(i));
                            }
                        }
                        // When there are more lines than visible rows, the last visible row gets a
                        // down arrow that bobs by 0 to 2 with stateTimer.
                        if ((this.visibleRows < this.lines.length) && (
                                row == this.visibleRows - 1)) {
                            GameCanvas.drawDownArrowAt(
                                    graphics, cellX + this.colWidth / 2 - 9, cellY + this.rowHeight - 1 + 
        GameCanvas.stateTimer / 2 % 3);
                        }
                    }
                }
            }
        }
        if (this.showCursor) {
            // The cursor arrow sits at a fixed x of 151, 10 below the box, and bobs in the same
            // way.
            GameCanvas.drawDownArrowAt(graphics, 151, this.y
                    + this.getHeight() - 1 + (GameCanvas.stateTimer >> 1) % 3 + 10);
        }
    }
}
