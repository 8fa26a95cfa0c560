/*
 * Draws a wrapping tile map into an off-screen buffer of viewCols by viewRows 12-pixel cells used
 * as a ring, so scrolling redraws only cells whose content changed. setViewSize sizes the buffer
 * and caches and must run before setMapData, which loads two byte layers, a composite table and
 * two tilesets. setScroll, scrollTo and centerOn move the view and call refresh, which redraws
 * changed buffer rows and then changed buffer columns, adding overlay sprites through drawSprite.
 * paint copies the ring to the screen in up to four pieces so it appears in map order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders and scrolls tile maps for the MIDlet platform.
 */
public final class TileMap {
    private static final int TILE_SIZE_X = 12;
    private static final int TILE_SIZE_Y = 12;
    /**
     * Per map cell bytes at row * mapWidth + column: tileLow picks the tile, tileHigh an optional
     * overlay sprite; tileTable holds five-byte layer lists for composite tiles.
     */
    public byte[] tileLow, tileHigh, tileTable;
    /**
     * One word per buffer cell, high byte over low byte, as last drawn.
     */
    public short[] tileCacheShorts;
    /**
     * Map column and map row last drawn into each buffer column and buffer row.
     */
    public int[] columnCache, rowCache;
    public Image buffer;
    public Graphics bufferGraphics;
    /**
     * tileX and tileY are the map cell at the view's top-left; cellX and cellY are the ring slot
     * holding it.
     */
    public int viewCols, viewRows, scrollX, scrollY, viewWidth, viewHeight,
                mapWidth, mapHeight, tilesPerRow, tileX, tileY, cellX, cellY;
    public Image tilesetA, tilesetB, objectImage;
    public byte[] objectData;
    /**
     * Shared by every cell and both passes, so the frame chosen for high byte 15 depends on draw
     * order.
     */
    public boolean toggle = true;

    public final void setViewSize(int width, int height) {
        scrollX = scrollY = 0;
        viewWidth = width;
        viewHeight = height;
        // One cell more than needed to span the view, leaving room for a partial tile at each
        // edge. Example: width 176 is 14 rem 8, so viewCols = 16 and the buffer is 192 pixels
        // wide.
        viewCols = viewWidth / TILE_SIZE_X + (viewWidth % TILE_SIZE_X == 0 ? 1 : 2);
        viewRows = viewHeight / TILE_SIZE_Y + (viewHeight % TILE_SIZE_Y == 0 ? 1 : 2);
        // These start at 0; setMapData fills them with -1. tileX, cellX and their siblings are not
        // reset here.
        tileCacheShorts = new short[viewCols * viewRows];
        columnCache = new int[viewCols];
        rowCache = new int[viewRows];
        buffer = Image.createImage(viewCols * TILE_SIZE_X, viewRows * TILE_SIZE_Y);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * Sets map data for rendering and scrolling.
     */
    public final void setMapData(byte[] back, byte[] front, byte[] tiles, int mapW, int mapH,
                                  Image imgA, Image imgB, int rowLen) {
        tileLow = back;
        tileHigh = front;
        tileTable = tiles;
        mapWidth = mapW;
        mapHeight = mapH;
        tilesetA = imgA;
        tilesetB = imgB;
        tilesPerRow = rowLen;
        // scrollX and scrollY are not reset here, so paint keeps using their pixel remainder until
        // the next scroll call.
        tileX = tileY = cellX = cellY = 0;
        // Clears the tile words, rows and columns left from the previous map, because refresh
        // skips a buffer row or column whose map row or column is unchanged, and redraws a cell
        // only when its word differs from this cache.
        for (int i = 0; i < tileCacheShorts.length; ++i) {
            tileCacheShorts[i] = -1;
        }
        for (int i = 0; i < viewRows; ++i) {
            rowCache[i] = -1;
        }
        for (int i = 0; i < viewCols; ++i) {
            columnCache[i] = -1;
        }
        refresh();
    }

    /** Sets the viewport scroll position in pixels. */
    public final void setScroll(final int x, final int y) {
        // Normalize horizontal within map width
        int nx = x;
        while (nx < 0) nx += mapWidth * TILE_SIZE_X;
        while (nx >= mapWidth * TILE_SIZE_X) nx -= mapWidth * TILE_SIZE_X;
        // Normalize vertical within map height
        int ny = y;
        while (ny < 0) ny += mapHeight * TILE_SIZE_Y;
        while (ny >= mapHeight * TILE_SIZE_Y) ny -= mapHeight * TILE_SIZE_Y;
        // Example: mapWidth 20 spans 240 pixels, so x = -5 wraps to 235 and tileX is 19.
        scrollX = nx;
        scrollY = ny;
        tileX = nx / TILE_SIZE_X;
        tileY = ny / TILE_SIZE_Y;
        // The ring slot of tileX: tileX 19 with viewCols 16 gives cellX 3.
        cellX = (nx / TILE_SIZE_X) % viewCols;
        cellY = (ny / TILE_SIZE_Y) % viewRows;
        refresh();
    }

    /** Sets the viewport scroll position within defined bounds. */
    public final void scrollTo(int x, int y) {
        // Clamps so the view stays inside the map. Example: mapWidth 40 and viewWidth 176 give a
        // limit of 480 - 176 = 304, so x = 350 becomes 304 and x = -8 becomes 0.
        int nx, ny;
        if (x < 0) {
            nx = 0;
        } else if (x >= TILE_SIZE_X * mapWidth - viewWidth) {
            nx = TILE_SIZE_X * mapWidth - viewWidth;
        } else {
            nx = x;
        }
        if (y < 0) {
            ny = 0;
        } else if (y >= TILE_SIZE_Y * mapHeight - viewHeight) {
            ny = TILE_SIZE_Y * mapHeight - viewHeight;
        } else {
            ny = y;
        }
        setScroll(nx, ny);
    }

    /** Scrolls to center the viewport on the specified pixel position. */
    public final void centerOn(final int x, final int y) {
        // Example: with a 176 by 208 view, centering on (200, 150) requests (112, 46) before
        // clamping.
        scrollTo(x - viewWidth / 2, y - viewHeight / 2);
    }

    /** Redraws any modified tiles. */
    public final void refresh() {
        // Any exception, such as an index past an array's end, is swallowed by the catch below and
        // ends this refresh; cells and caches already written stay as they are.
        try {
            int columnPassRow, mapRow, tileValue;
            int index, mapIndex, tile, layerOffset;
            // Buffer columns before cellX hold map columns past the right end of the run that
            // starts at tileX. So column starts at tileX + viewCols - cellX and drops back by
            // viewCols on reaching cellX, and mapRow does the same for rows. A single wrap
            // correction is enough while viewCols and viewRows are no larger than the map.
            int column = tileX + (viewCols - cellX);
            mapRow = tileY + (viewRows - cellY);
            if (mapRow < 0)
                mapRow += mapHeight;
            if (mapRow >= mapHeight)
                mapRow -= mapHeight;
            if (column < 0)
                column += mapWidth;
            if (column >= mapWidth)
                column -= mapWidth;
            // Saved so the column pass can restart from the map position of buffer cell (0, 0).
            int startCol = column;
            int startRow = mapRow;

            index = 0;
            for (int y = 0; y < viewRows; ++y) {
                if (y == cellY) {
                    mapRow -= viewRows;
                    if (mapRow < 0)
                        mapRow += mapHeight;
                }
                // A buffer row is walked only when it now shows another map row, as after vertical
                // scrolling or setMapData; columns entered by horizontal scrolling are left to the
                // column pass.
                if (rowCache[y] != mapRow) {
                    rowCache[y] = mapRow;
                    // Over a full row this loop moves column forward viewCols times and back
                    // viewCols once, so it ends at startCol for the next buffer row.
                    for (int x = 0; x < viewCols; ++x) {
                        if (x == cellX) {
                            column -= viewCols;
                            if (column < 0)
                                column += mapWidth;
                        }
                        mapIndex = (mapRow * mapWidth + column);
                        // The cast to short keeps both sides of the cache test in the same 16-bit
                        // range whatever the sign of tileHigh.
                        tileValue = (short) (tileHigh[mapIndex] << 8 | (tileLow[mapIndex] & 0xff));
                            if (tileCacheShorts[index] != tileValue) {

                                tile = tileLow[mapIndex];
                                tileCacheShorts[index] = (short) tileValue;
                                // tile becomes the unsigned low byte minus one, with byte 0
                                // wrapping to 255. Example: byte 0x22 gives 33, tilesetB tile 1;
                                // byte 0x43 gives 66, composite entry 1.
                                --tile;
                                if (tile < 0) {
                                    tile += 256;
                                }

                                // The clip limits each tileset draw to this cell, hiding the rest
                                // of the sheet.
                                bufferGraphics.setClip(x * TILE_SIZE_X, y * TILE_SIZE_Y,
                                        TILE_SIZE_X, TILE_SIZE_Y);
                                // Tiles 0..31 come from tilesetA, 32..64 from tilesetB at tile -
                                // 32, and 65 and up are composites.
                                if (tile < 65) {
                                    // single tile
                                 if (tile < 32) {
                                     // The sheet is shifted so the tile lands in the cell. Example:
                                     // with tilesPerRow 8, tile = 10 is sheet column 2, row 1, so the
                                     // sheet is drawn at x*12 - 24, y*12 - 12.
                                     bufferGraphics.drawImage(tilesetA, x * TILE_SIZE_X - (tile % tilesPerRow) * TILE_SIZE_X, y * TILE_SIZE_Y - (tile / tilesPerRow) * TILE_SIZE_Y, Graphics.LEFT | Graphics.TOP);
                                 } else {
                                     tile -= 32;
                                     bufferGraphics.drawImage(tilesetB, x * TILE_SIZE_X - (tile % tilesPerRow) * TILE_SIZE_X, y * TILE_SIZE_Y - (tile / tilesPerRow) * TILE_SIZE_Y, Graphics.LEFT | Graphics.TOP);
                                 }
                             } else {
                                 // multilayered tile
                                layerOffset = (tile - 65) * 5;
                                // Each composite entry is five layer bytes starting at
                                // tileTable[3 + (tile - 65) * 5]. Layers draw in order with later
                                // ones on top, and a byte of 0 leaves its layer empty. Example:
                                // tile = 67 reads tileTable[13..17].
                                for (int k = 0; k < 5; ++k) {
                                    // tileTable bytes are signed, so stored values of 128 and
                                    // above also come out negative and their layer is skipped.
                                    int layerTile = tileTable[3 + layerOffset++] - 1;
                                    if (layerTile >= 0) {
                                        if (layerTile < 32) {
                                            bufferGraphics.drawImage(tilesetA, x * TILE_SIZE_X - (layerTile % tilesPerRow) * TILE_SIZE_X, y * TILE_SIZE_Y - (layerTile / tilesPerRow) * TILE_SIZE_Y, Graphics.LEFT | Graphics.TOP);
                                        } else {
                                            layerTile -= 32;
                                            bufferGraphics.drawImage(tilesetB, x * TILE_SIZE_X - (layerTile % tilesPerRow) * TILE_SIZE_X, y * TILE_SIZE_Y - (layerTile / tilesPerRow) * TILE_SIZE_Y, Graphics.LEFT | Graphics.TOP);
                                        }
                                    }
                                }
                             }
                                // place screen objects
                                switch (tileHigh[mapIndex]) {
                                // Object codes 12..20, 45 and 46 draw a sprite from objectImage over
                                // the tile, and other high bytes add nothing.
                                case 12:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 0, objectData);
                                    break;
                                case 13:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 27, objectData);
                                    break;
                                case 14:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 15, objectData);
                                    break;
                                case 15:
                                    // column > 0 keeps mapIndex - 1 on the same map row; frame 24
                                    // needs a left neighbour also marked 15 and toggle set,
                                    // otherwise frame 23 shows.
                                    if (column > 0 && tileHigh[mapIndex - 1] == 15 && toggle) {
                                        drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 24, objectData);
                                        toggle = false;
                                    } else {
                                        drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 23, objectData);
                                        toggle = true;
                                    }
                                    break;
                                case 16:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 40, objectData);
                                    break;
                                case 17:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 41, objectData);
                                    break;
                                case 18:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 42, objectData);
                                    break;
                                case 19:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 45, objectData);
                                    break;
                                case 20:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 26, objectData);
                                    break;

                                case 45:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 22, objectData);
                                    break;
                                case 46:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 10, objectData);
                                    break;
                                }

                            }
                        // Runs for unchanged cells too, so column stays in step with x.
                        index++;
                        column++;
                        if (column >= mapWidth)
                            column -= mapWidth;
                    }
                } else {
                    // column is untouched, which matches where a full walk of the row would leave
                    // it.
                    index += viewCols;
                }
                mapRow++;
                if (mapRow >= mapHeight)
                    mapRow -= mapHeight;
            }

            // This is the column pass. columnCache[x] keeps the map column last drawn into buffer
            // column x, and only changed columns are walked top to bottom, with columnPassRow
            // stepping through map rows.
            column = startCol;
            columnPassRow = startRow;
            for (int x = 0; x < viewCols; ++x) {
                if (x == cellX) {
                    column -= viewCols;
                    if (column < 0)
                        column += mapWidth;
                }
                // Buffer columns are walked only when they show a new map column, as after
                // horizontal scrolling or invalidateTile; cells the row pass just drew already
                // match their cached word and are skipped.
                if (columnCache[x] != column) {
                    columnCache[x] = column;
                    for (int y = 0; y < viewRows; ++y) {
                        // Over a full column columnPassRow ends back at startRow, so skipped
                        // columns need no row bookkeeping.
                        if (y == cellY) {
                            columnPassRow -= viewRows;
                            if (columnPassRow < 0)
                                columnPassRow += mapHeight;
                        }
                        mapIndex = (columnPassRow * mapWidth + column);
                        index = (y * viewCols + x);
                        tileValue = (short) (tileHigh[mapIndex] << 8 | (tileLow[mapIndex] & 0xff));
                        if (tileCacheShorts[index] != tileValue) {
                            tile = tileLow[mapIndex];
                            tileCacheShorts[index] = (short) tileValue;
                            --tile;
                            if (tile < 0) {
                                tile += 256;
                            }

                            bufferGraphics.setClip(x * TILE_SIZE_X, y * TILE_SIZE_Y,
                                    TILE_SIZE_X, TILE_SIZE_Y);
                            // Decodes and draws as the row pass does; keeping both copies
                            // identical keeps a cell's image independent of which pass drew it.
                            if (tile < 65) {
                                // single tile
                                if (tile < 32) {
                                    bufferGraphics.drawImage(tilesetA, x * TILE_SIZE_X - (tile % tilesPerRow) * TILE_SIZE_X, y * TILE_SIZE_Y - (tile / tilesPerRow) * TILE_SIZE_Y, Graphics.LEFT | Graphics.TOP);
                                } else {
                                    tile -= 32;
                                        bufferGraphics.drawImage(tilesetB, x * TILE_SIZE_X - (tile % tilesPerRow) * TILE_SIZE_X, y * TILE_SIZE_Y - (tile / tilesPerRow) * TILE_SIZE_Y, Graphics.LEFT | Graphics.TOP);
                                }
                            } else {
                                // multilayered tile
                                layerOffset = (tile - 65) * 5;
                                for (int k = 0; k < 5; ++k) {
                                    int layerTile = tileTable[3 + layerOffset++] - 1;
                                    if (layerTile >= 0) {
                                        if (layerTile < 32) {
                                            bufferGraphics.drawImage(tilesetA, x * TILE_SIZE_X - (layerTile % tilesPerRow) * TILE_SIZE_X, y * TILE_SIZE_Y - (layerTile / tilesPerRow) * TILE_SIZE_Y, Graphics.LEFT | Graphics.TOP);
                                        } else {
                                            layerTile -= 32;
                                            bufferGraphics.drawImage(tilesetB, x * TILE_SIZE_X - (layerTile % tilesPerRow) * TILE_SIZE_X, y * TILE_SIZE_Y - (layerTile / tilesPerRow) * TILE_SIZE_Y, Graphics.LEFT | Graphics.TOP);
                                        }
                                    }
                                }
                            }
                            switch (tileHigh[mapIndex]) {
                                case 12:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 0, objectData);
                                    break;
                                case 13:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 27, objectData);
                                    break;
                                case 14:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 15, objectData);
                                    break;
                                case 15:
                                    if (column > 0 && tileHigh[mapIndex - 1] == 15 && toggle) {
                                        drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 24, objectData);
                                        toggle = false;
                                    } else {
                                        drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 23, objectData);
                                        toggle = true;
                                    }
                                    break;
                                case 16:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 40, objectData);
                                    break;
                                case 17:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 41, objectData);
                                    break;
                                case 18:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 42, objectData);
                                    break;
                                case 19:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 45, objectData);
                                    break;
                                case 20:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 26, objectData);
                                    break;

                                case 45:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 22, objectData);
                                    break;
                                case 46:
                                    drawSprite(objectImage, x * TILE_SIZE_X, y * TILE_SIZE_Y, 10, objectData);
                                    break;
                            }
                        }
                        columnPassRow++;
                        if (columnPassRow >= mapHeight)
                            columnPassRow -= mapHeight;
                    }
                }
                column++;
                if (column >= mapWidth)
                    column -= mapWidth;
            }
        } catch (Exception e) { }

    }

    /** Forces a single tile to require redrawing. */
    public final void invalidateTile(final int xCol, final int yRow) {
        // Acts only when the map cell lies in the window starting at tileX, tileY. It clears the
        // cache of the whole buffer column xCol % viewCols, the slot holding map column xCol
        // (viewCols 16, xCol 37 gives 5), so the next refresh rechecks it; a cell is redrawn only
        // if its map bytes now differ from tileCacheShorts.
        if (tileX <= xCol) {
            if (tileX + viewCols > xCol) {
                if (tileY <= yRow) {
                    if (tileY + viewRows > yRow) {
                        columnCache[xCol % viewCols] = -1;
                    }
                }
            }
        }
    }

    /** Draws the updated map portion to the device. */
    public final void paint(final Graphics g) {
        int dx1, dx2, dy1, dy2;
        int bx, by;
        bx = scrollX % TILE_SIZE_X;
        by = scrollY % TILE_SIZE_Y;
        // Example: viewCols 16, cellX 5, scrollX % 12 = 7 and width 176 give dx1 = 11 * 12 - 7 =
        // 125, dx2 = 51 and bx = -67, so the left piece starts at buffer column 5 shifted 7 pixels
        // off-screen and the right piece puts buffer column 0 at x = 125.
        dx1 = (viewCols - cellX) * TILE_SIZE_X - bx;
        dy1 = (viewRows - cellY) * TILE_SIZE_Y - by;
        dx2 = viewWidth - dx1;
        dy2 = viewHeight - dy1;
        bx = -cellX * TILE_SIZE_X - bx;
        by = -cellY * TILE_SIZE_Y - by;
        // At cellX or cellY 0 the ring does not wrap on that axis and the spare cell covers the
        // partial tile, so fewer pieces are drawn; g is left clipped to the last piece.
        if (cellY == 0) {
            if (cellX == 0) {
                g.setClip(0, 0, viewWidth, viewHeight);
                g.drawImage(buffer, bx, by, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setClip(0, 0, dx1, viewHeight);
                g.drawImage(buffer, bx, by, Graphics.LEFT | Graphics.TOP);
                g.setClip(dx1, 0, dx2, viewHeight);
                g.drawImage(buffer, dx1, by, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            if (cellX == 0) {
                g.setClip(0, 0, viewWidth, dy1);
                g.drawImage(buffer, bx, by, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, dy1, viewWidth, dy2);
                g.drawImage(buffer, bx, dy1, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setClip(0, 0, dx1, dy1);
                g.drawImage(buffer, bx, by, Graphics.LEFT | Graphics.TOP);
                g.setClip(dx1, 0, dx2, dy1);
                g.drawImage(buffer, dx1, by, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, dy1, dx1, dy2);
                g.drawImage(buffer, bx, dy1, Graphics.LEFT | Graphics.TOP);
                g.setClip(dx1, dy1, dx2, dy2);
                g.drawImage(buffer, dx1, dy1, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /** Releases map-specific data but keeps view and tileset resources. */
    public final void releaseMapData() {
        // View, buffer and caches are kept; until setMapData runs again, a refresh that reaches a
        // cell lookup hits the null arrays and its catch swallows the exception.
        tileLow = tileHigh = tileTable = null;
    }

    /** Releases any allocated map resources. */
    public final void releaseResources() {
        // The buffer and cell cache go too, so setViewSize and then setMapData must run before the
        // next refresh or paint; columnCache, rowCache, objectImage and objectData stay.
        tileLow = tileHigh = null;
        tileCacheShorts = null; tileTable = null;
        tilesetA = tilesetB = null; bufferGraphics = null; buffer = null;
    }

    /**
     * Each frame is six signed bytes: x and y offsets from the cell corner, width, height, and
     * source x and y stored minus 128. Example: frame 27 reads frames[162..167].
     */
    public final void drawSprite(final Image image, final int x, final int y, final int frame, final byte[] frames) {
        int left, top, width, height, srcX, srcY, offset;
        offset = frame * 6;
        left = x + frames[offset++];
        top = y + frames[offset++];
        width = frames[offset++];
        // A width of 0 marks an empty frame.
        if (width == 0)
            return;
        height = frames[offset++];
        srcX = 128 + frames[offset++];
        srcY = 128 + frames[offset];
        // setClip replaces the cell clip, so offsets or sizes past 12 pixels reach neighbouring
        // buffer cells; the image is shifted so its (srcX, srcY) lands at (left, top).
        bufferGraphics.setClip(left, top, width, height);
        bufferGraphics.drawImage(image, left - srcX, top - srcY, Graphics.LEFT | Graphics.TOP);
    }
}
