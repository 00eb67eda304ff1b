/*
 * A sliding-block puzzle view. loadLayout turns a byte layout (exit cell, background index, then a
 * cell and type pair per piece) into pixel rectangles inside a one-tile frame, optionally turned
 * by a random number of quarter turns. Keys either move the selection between pieces or slide the
 * selected piece along its axis, stopping at other pieces and the frame. The selection lives in
 * DeviceConfig.slidingSelection and piece cells in savedLayout. When the last piece reaches the
 * exit, input stops and the panel plays.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Listener;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.engine.EventQueue;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.PageView;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.Util;
import usercode.DeviceConfig;

public final class PuzzleBoard extends ViewNode
  implements Listener {
  private Sprite[] pieceImages;
  private Sprite[] arrowImages;
  /**
   * Pixel rectangles inside this view, already shifted by the frame tile and rounded up to whole
   * tiles.
   */
  private Rect[] pieceBounds;
  private int columns;
  public int tileWidth;
  public int tileHeight;
  /**
   * One tile at the exit cell, pushed half a tile outward on its edge; the background and the
   * panel are placed at its corner.
   */
  private Rect cursor;
  private PageView panel;
  /**
   * Set once the last piece reaches the exit; after that, key presses are ignored.
   */
  private boolean finished;
  private byte[] savedLayout;
  /**
   * 1 when the rounded piece is taller than it is wide, else 0; a square piece counts as
   * horizontal. This decides which keys may move the piece.
   */
  private byte[] pieceVertical;
  private Sprite background;

  /**
   * loadLayout creates panel, so the finishedTask listener can only be added after it. The panel
   * stays hidden until the puzzle is solved.
   */
  public PuzzleBoard(Rect bounds, byte[] layout, int[][] arrowImageIds, int[][] imageIds, int[] backgroundIds, boolean randomRotation) {
    super(bounds);
    // The trimmed copy is the one that gets updated as pieces move, and detach writes it back to
    // DeviceConfig.slidingLayout.
    savedLayout = trimLayout(layout);
    loadLayout(savedLayout, arrowImageIds, imageIds, backgroundIds, randomRotation);
    panel.finishedTask.addListener(this);
    panel.setVisible(false);
    addChild(panel);
    Stage.pressKeys.addListener(this);
  }

  /**
   * Copies the layout to the start of DeviceConfig.slidingLayout and fills the rest with -1, so
   * trimLayout will stop at the end of this layout. The layout must not be longer than
   * slidingLayout.
   */
  public static final void copyLayout(byte[] layout) {
    System.arraycopy(layout, 0, DeviceConfig.slidingLayout, 0, layout.length);
    for (int j = layout.length; j < DeviceConfig.slidingLayout.length; j++) {
      DeviceConfig.slidingLayout[j] = -1;
    }
  }

  // The layout ends at the first -1 entry.
  public static final byte[] trimLayout(byte[] layout) {
    // Returns a new array, so later changes leave the input alone. With no -1, the whole array is
    // copied. Example: {5, 0, 2, 1, -1, -1} gives {5, 0, 2, 1}.
    int length;
    for (length = 0; length < layout.length && layout[length] != -1; length++) ;
    byte[] newLayout = new byte[length];
    System.arraycopy(layout, 0, newLayout, 0, length);
    return newLayout;
  }

  /**
   * Builds the sprites, the piece rectangles and the exit cursor from the layout. Pieces sit one
   * tile in from each edge of the board. Once it has run, this view's own bounds take in that frame
   * too, one tile on each side.
   */
  public final void loadLayout(byte[] layout, int[][] arrowImageIds, int[][] imageIds, int[] backgroundIds, boolean random) {
    clickTimer = new EventQueue();
    moveTimer = new EventQueue();
    AnimationData imageData = (AnimationData) CharTable.getObject(1802);
    // The first entry's bounds give both the tile size and the panel's area.
    Rect actionArea = imageData.getEntry(0, 0)
      .getBounds();
    panel = new PageView(imageData, actionArea);
    tileWidth = actionArea.width;
    tileHeight = actionArea.height;
    // Uses the full board width from the constructor bounds. bounds grows by the frame at the end
    // of this method, so calling it again would compute two columns more.
    columns = bounds.width / tileWidth;
    // shuffleSeed is static, so a board built without random rotation reuses the rotation from the
    // last random one. That keeps the stored layout and slidingImages consistent with each other.
    shuffleSeed = random ? (byte) Util.nextBounded(4) : shuffleSeed;
    // rotateLayout changes layout in place, so when called from the constructor, savedLayout holds
    // the turned cells and types.
    rotateLayout(layout, columns, shuffleSeed);
    // Each pair takes two bytes and the first pair is the exit, so a 10-byte layout holds four
    // pieces.
    pieceImages = new Sprite[(layout.length >> 1) - 1];
    arrowImages = new Sprite[pieceImages.length << 1];
    pieceBounds = new Rect[pieceImages.length];
    pieceVertical = new byte[pieceImages.length];
    for (int i = 0; i < pieceImages.length; i++) {
      byte ix;
      // + binds tighter than <<, so piece 0 has its cell at index 2 and its type ix at index 3. ix
      // picks the arrow pair and the image list.
      ix = layout[(i + 1 << 1) + 1];
      arrowImages[i << 1] = (Sprite) CharTable.getObject(arrowImageIds[ix][0]);
      arrowImages[(i << 1) + 1] = (Sprite) CharTable.getObject(arrowImageIds[ix][1]);
      if (random) {
        // The image chosen is saved in DeviceConfig.slidingImages so that a board built later
        // without random gets the same images back.
        DeviceConfig.slidingImages[i] = imageIds[ix][Util.nextBounded(imageIds[ix].length)];
      }
      pieceImages[i] = (Sprite) CharTable.getObject(DeviceConfig.slidingImages[i]);

      // With 6 columns and 16-pixel tiles, cell 8 is column 2, row 1, giving 32 and 16; after the
      // frame tile is added below, this becomes 48 and 32.
      int newx = layout[i + 1 << 1] % columns * tileWidth;
      int newy = layout[i + 1 << 1] / columns * tileHeight;
      int width;
      // Rounded up to whole tiles: with 16-pixel tiles, a 30-pixel image takes 32, while a
      // 32-pixel one stays 32.
      if ((width = pieceImages[i].width) % tileWidth != 0) {
        width = (width / tileWidth + 1) * tileWidth;
      }

      int height;
      if ((height = pieceImages[i].height) % tileHeight != 0) {
        height = (height / tileHeight + 1) * tileHeight;
      }

      pieceVertical[i] = width < height ? (byte) 1 : (byte) 0;

      pieceBounds[i] =
        new Rect(newx + tileWidth, newy + tileHeight, width, height);
    }
    // The exit cell uses the same conversion, without the frame offset yet.
    int x = layout[0] % columns;
    x *= tileWidth;
    int y = layout[0] / columns;
    y *= tileHeight;
    cursor = new Rect(x, y, tileWidth, tileHeight);
    background = ((Sprite) CharTable.getObject(
      backgroundIds[layout[1]]));
    // bounds has not grown yet, so these tests use the inner board edges. Only the first matching
    // edge applies, so a corner cell at x 0 is pushed left only.
    if (cursor.x == 0) {
      cursor.x -= tileWidth >> 1;
    }
    else if (cursor.y == 0) {
      cursor.y -= tileHeight >> 1;
    }
    else if (cursor.right() == bounds.width) {
      cursor.x += tileWidth >> 1;
    }
    else if (cursor.bottom() == bounds.height) {
      cursor.y += tileHeight >> 1;
    }
    // With 16-pixel tiles, an exit at column 0 ends at x -8 + 16 = 8, half inside the left frame
    // column.
    cursor.translate(tileWidth, tileHeight);
    bounds.grow(tileWidth << 1, tileHeight << 1);
    panel.bounds.setPosition(cursor.x, cursor.y);
    DeviceConfig.slidingSelection = 0;
  }

  // Rotates the exit cell and every piece cell and type by the given number of quarter turns.
  private final void rotateLayout(byte[] layout, int columnCount,
                                  byte orientation) {
    // Rows are also mapped with columnCount, so the grid is treated as square. layout[1] advances
    // by the orientation modulo 4; values outside 0 to 3 stay as they are.
    if (orientation == 0) {
      return;
    }
    int r = layout[0] / columnCount;
    int c = layout[0] % columnCount;
    int l = columnCount - 1;
    switch (orientation) {
      case 1: {
        // Row r, column c becomes row c, column l - r, so the top row lands in the last column.
        // With 6 columns, cell 8 (row 1, column 2) becomes 2 * 6 + 4 = 16.
        layout[0] = (byte) (c * columnCount + (l - r));
        switch (layout[1]) {
          case 0:
            layout[1] = 1;
            break;
          case 1:
            layout[1] = 2;
            break;
          case 2:
            layout[1] = 3;
            break;
          case 3:
            layout[1] = 0;
            break;
        }
      }
      break;
      case 2: {
        // Half turn: both the row and the column are mirrored.
        layout[0] = (byte) ((l - r) * columnCount + (l - c));
        switch (layout[1]) {
          case 0:
            layout[1] = 2;
            break;
          case 1:
            layout[1] = 3;
            break;
          case 2:
            layout[1] = 0;
            break;
          case 3:
            layout[1] = 1;
            break;
        }
      }
      break;
      case (byte) 3: {
        // Row r, column c becomes row l - c, column r, so the top row lands in column 0.
        layout[0] = (byte) ((l - c) * columnCount + r);
        switch (layout[1]) {
          case 0:
            layout[1] = 3;
            break;
          case 1:
            layout[1] = 0;
            break;
          case 2:
            layout[1] = 1;
            break;
          case 3:
            layout[1] = 2;
            break;
        }
      }
      break;
    }
    // After turning, the anchor can be another corner of the piece. Subtracting 1 moves it one
    // column left and subtracting columnCount moves it one row up, so the stored cell stays the
    // top-left one that loadLayout builds from. Types change too, which picks other arrow and
    // image ids.
    for (int i = 1; i < layout.length >> 1; i++) {
      r = layout[i << 1] / columnCount;
      c = layout[i << 1] % columnCount;
      l = columnCount - 1;
      switch (orientation) {
        case 1: {
          layout[i << 1] = (byte) (c * columnCount + (l - r));
          switch (layout[(i << 1) + 1]) {
            case 0:
              layout[(i << 1) + 1] = 1;
              break;
            case 1:
              layout[(i << 1) + 1] = 0;
              layout[i << 1]--;
              break;
            case 2:
              layout[(i << 1) + 1] = 3;
              break;
            case 3:
              layout[(i << 1) + 1] = 2;
              layout[i << 1] -= 2;
              break;
            case 4:
              layout[(i << 1) + 1] = 5;
              layout[i << 1]--;
              break;
            case 5:
              layout[(i << 1) + 1] = 6;
              break;
            case 6:
              layout[(i << 1) + 1] = 7;
              layout[i << 1]--;
              break;
            case 7:
              layout[(i << 1) + 1] = 4;
              break;
          }
        }
        break;
        case 2: {
          layout[i << 1] = (byte) ((l - r) * columnCount + (l - c));
          switch (layout[(i << 1) + 1]) {
            case 0:
              layout[i << 1]--;
              break;
            case 1:
              layout[i << 1] -= columnCount;
              break;
            case 2:
              layout[i << 1] -= 2;
              break;
            case 3:
              layout[i << 1] -= columnCount << 1;
              break;
            case 4:
              layout[(i << 1) + 1] = 6;
              layout[i << 1] -= columnCount;
              break;
            case 5:
              layout[(i << 1) + 1] = 7;
              layout[i << 1]--;
              break;
            case 6:
              layout[(i << 1) + 1] = 4;
              layout[i << 1] -= columnCount;
              break;
            case 7:
              layout[(i << 1) + 1] = 5;
              layout[i << 1]--;
              break;
          }
        }
        break;
        case (byte) 3: {
          layout[i << 1] = (byte) ((l - c) * columnCount + r);
          switch (layout[(i << 1) + 1]) {
            case 0:
              layout[(i << 1) + 1] = 1;
              layout[i << 1] -= columnCount;
              break;
            case 1:
              layout[(i << 1) + 1] = 0;
              break;
            case 2:
              layout[(i << 1) + 1] = 3;
              layout[i << 1] -= columnCount << 1;
              break;
            case 3:
              layout[(i << 1) + 1] = 2;
              break;
            case 4:
              layout[(i << 1) + 1] = 7;
              break;
            case 5:
              layout[(i << 1) + 1] = 4;
              layout[i << 1] -= columnCount;
              break;
            case 6:
              layout[(i << 1) + 1] = 5;
              break;
            case 7:
              layout[(i << 1) + 1] = 6;
              layout[i << 1] -= columnCount;
              break;
          }
        }
        break;
      }
    }
  }

  /**
   * Each piece is centred in its rounded rectangle; for example, a 30-pixel image in a 32-pixel
   * rectangle is drawn 1 pixel in. Only the selected piece gets an arrow sprite: entry 2i in move
   * mode, 2i+1 in selection mode.
   */
  public final void drawContent() {
    GraphicsUtil.drawSprite(background, cursor.x, cursor.y);
    for (int i = 0; i < pieceImages.length; i++) {
      GraphicsUtil.drawSprite(pieceImages[i],
                              pieceBounds[i].x +
                              ( (pieceBounds[i].width -
                                 pieceImages[i].width) >> 1),
                              pieceBounds[i].y +
                              ( (pieceBounds[i].height -
                                 pieceImages[i].height) >> 1));
      if (i == DeviceConfig.slidingSelection) {
        GraphicsUtil.drawSprite(showingArrows ?
                                arrowImages[i << 1] : arrowImages[ (i << 1) +
                                1], pieceBounds[i].x, pieceBounds[i].y);
      }
    }
  }

  /**
   * -5 and -6 switch between selection mode and move mode. -1 and -3 give negative y and x steps,
   * -2 and -4 positive ones; other codes do nothing.
   */
  public final void onEvent(Event e) {
    if (e.owner == Stage.pressKeys) {
      if (finished) {
        return;
      }
      switch (e.intValue) {
        case -5:
        case -6:
          showingArrows = !showingArrows;
          repaint();
          break;
        case -4:
        case -3:
        case -2:
        case -1:
          if (showingArrows) {
            movePieceByKey(e.intValue);
            storePiecePosition();
          }
          else {
            focusNeighbour(e.intValue);
          }
          break;
      }
    }
    else if (e.owner == panel.finishedTask) {
      // Each event from panel.finishedTask is forwarded as one event on clickTimer.
      clickTimer.pushEvent();
    }
  }

  /**
   * Reverses loadLayout's conversion and removes the frame tile. With 6 columns and 16-pixel
   * tiles, a piece at 48, 32 is stored as (2 - 1) * 6 + 3 - 1 = 8.
   */
  public final void storePiecePosition() {
    savedLayout[ (DeviceConfig.slidingSelection + 1) << 1] =
      (byte) ( (pieceBounds[DeviceConfig.slidingSelection].y / tileHeight - 1) * columns +
              pieceBounds[DeviceConfig.slidingSelection].x / tileWidth - 1);
  }

  /**
   * The step starts as one tile and is then shortened to the smallest magnitude among three
   * limits: the gap to each piece it would overlap, the frame, and, for the last piece only, the
   * exit cursor. Example: a 16-pixel step right with a piece 8 pixels away moves by 8.
   */
  private final void movePiece(int offsetX, int offsetY) {
    int ofx = offsetX;
    int ofy = offsetY;
    Rect newBounds = new Rect(pieceBounds[DeviceConfig.slidingSelection]);
    newBounds.translate(offsetX, offsetY);
    int pos;
    int limit;
    for (int i = 0; i < pieceBounds.length; i++) {
      if (i != DeviceConfig.slidingSelection &&
          newBounds.intersects(pieceBounds[i])) {
        // Only the gap along the movement axis counts; pos is signed, so absolute values are
        // compared.
        if (offsetX != 0) {
          pos = offsetX > 0 ?
            pieceBounds[i].x -
            pieceBounds[DeviceConfig.slidingSelection].right() :
            pieceBounds[i].right() - pieceBounds[DeviceConfig.slidingSelection].x;
          if (Util.absolute(ofx) > Util.absolute(pos)) {
            ofx = pos;
          }
        }
        else {
          pos = offsetY > 0 ?
            pieceBounds[i].y -
            pieceBounds[DeviceConfig.slidingSelection].bottom() :
            pieceBounds[i].bottom() - pieceBounds[DeviceConfig.slidingSelection].y;
          if (Util.absolute(ofy) > Util.absolute(pos)) {
            ofy = pos;
          }
        }
      }
    }
    // bounds has grown by the frame, so the playable area runs from tileWidth to bounds.width -
    // tileWidth.
    if (offsetX != 0) {
      if (newBounds.x < tileWidth) {
        pos = tileWidth - pieceBounds[DeviceConfig.slidingSelection].x;
        if (Util.absolute(ofx) > Util.absolute(pos)) {
          ofx = pos;
        }
      }
      else if (newBounds.right() > bounds.width - tileWidth) {
        pos = bounds.width - tileWidth -
          pieceBounds[DeviceConfig.slidingSelection].right();
        if (Util.absolute(ofx) > Util.absolute(pos)) {
          ofx = pos;
        }
      }
    }
    else {
      if (newBounds.y < tileHeight) {
        pos = tileHeight - pieceBounds[DeviceConfig.slidingSelection].y;
        if (Util.absolute(ofy) > Util.absolute(pos)) {
          ofy = pos;
        }
      }
      else if (newBounds.bottom() > bounds.height - tileHeight) {
        pos = bounds.height - tileHeight -
          pieceBounds[DeviceConfig.slidingSelection].bottom();
        if (Util.absolute(ofy) > Util.absolute(pos)) {
          ofy = pos;
        }
      }
    }
    // Only the last piece may reach the exit; doing so finishes the puzzle.
    if (newBounds.intersects(cursor)) {
      if (DeviceConfig.slidingSelection == pieceImages.length - 1) {
        if (offsetX != 0) {
          // limit is the signed gap from the piece's leading edge to the near edge of the cursor.
          // The step is cut to that gap, and the puzzle finished, only if the step is still longer
          // than the gap.
          limit = offsetX > 0 ?
            cursor.x -
            pieceBounds[DeviceConfig.slidingSelection].right() :
            cursor.right() - pieceBounds[DeviceConfig.slidingSelection].x;
          if (Util.absolute(ofx) > Util.absolute(limit)) {
            ofx = limit;
            finished = true;
            panel.setVisible(true);
            panel.beginPaging(0, 1, 4);
          }
        }
        else {
          limit = offsetY > 0 ?
            cursor.y -
            pieceBounds[DeviceConfig.slidingSelection].bottom() :
            cursor.bottom() - pieceBounds[DeviceConfig.slidingSelection].y;
          if (Util.absolute(ofy) > Util.absolute(limit)) {
            ofy = limit;
            finished = true;
            panel.setVisible(true);
            panel.beginPaging(0, 1, 4);
          }
        }
      }
    }
    // A zero step leaves the piece, moveTimer and the screen untouched.
    if (ofx != 0 || ofy != 0) {
      pieceBounds[DeviceConfig.slidingSelection].translate(ofx, ofy);
      moveTimer.pushEvent();
      repaint();
    }
  }

  /**
   * Horizontal pieces ignore the y keys and vertical pieces ignore the x keys, so each piece
   * slides along one axis only, one tile per press before clamping.
   */
  private final void movePieceByKey(int keyCode) {
    int offsetX = 0;
    int offsetY = 0;
    switch (keyCode) {
      case -4:
      case -3:
        if (pieceVertical[DeviceConfig.slidingSelection] != 0) {
          return;
        }
        offsetX = keyCode == -3 ?
          -tileWidth : tileWidth;
        break;
      case -2:
      case -1:
        if (pieceVertical[DeviceConfig.slidingSelection] != 1) {
          return;
        }
        offsetY = keyCode == -1 ?
          -tileHeight : tileHeight;
        break;
    }
    movePiece(offsetX, offsetY);
  }

  /**
   * Only pieces lying wholly beyond the selected piece's edge in the key's direction qualify.
   * Among those, the one whose centre is nearest wins, and ties keep the lower index. With no
   * candidate, the selection stays the same, but the view still repaints.
   */
  private final void focusNeighbour(int keyCode) {
    int x;
    int y;
    int minimum = -1;
    int distance;
    byte target = DeviceConfig.slidingSelection;
    for (int i = 0; i < pieceBounds.length; i++) {
      if (i == DeviceConfig.slidingSelection) {
        continue;
      }
      switch (keyCode) {
        case -4:
          if (pieceBounds[i].x < pieceBounds[DeviceConfig.slidingSelection].
              right()) {
            continue;
          }
          break;
        case -3:
          if (pieceBounds[i].right() >
              pieceBounds[DeviceConfig.slidingSelection].x) {
            continue;
          }
          break;
        case -2:
          if (pieceBounds[i].y < pieceBounds[DeviceConfig.slidingSelection].
              bottom()) {
            continue;
          }
          break;
        case -1:
          if (pieceBounds[i].bottom() >
              pieceBounds[DeviceConfig.slidingSelection].y) {
            continue;
          }
          break;
      }
      x = pieceBounds[i].x + (pieceBounds[i].width >> 1);
      y = pieceBounds[i].y + (pieceBounds[i].height >> 1);
      distance = squaredDistance(x, y,
                                 pieceBounds[DeviceConfig.slidingSelection].x +
                                 (pieceBounds[DeviceConfig.slidingSelection].width >>
                                  1),
                                 pieceBounds[DeviceConfig.slidingSelection].y +
                                 (pieceBounds[DeviceConfig.slidingSelection].height >>
                                  1));
      // -1 marks that no candidate has been found yet, since squared distances are never negative.
      if (minimum == -1 || distance < minimum) {
        minimum = distance;
        target = (byte) i;
      }
    }
    DeviceConfig.slidingSelection = target;
    repaint();
  }

  /**
   * Squares keep the order of distances, so no square root is needed.
   */
  private final int squaredDistance(int x1, int y1, int x2, int y2) {
    return
      ( (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
  }

  public final void detach() {
    super.detach();
    // Stores the current piece positions so the next board rebuilt from slidingLayout carries on
    // from here.
    copyLayout(savedLayout);
    // Removing the listener keeps key presses from reaching the detached board.
    Stage.pressKeys.removeListener(this);
  }

  /**
   * Recreated by loadLayout. clickTimer gets an event for each panel.finishedTask event, and
   * moveTimer gets one for each step that moves a piece.
   */
  public EventQueue clickTimer;
  public EventQueue moveTimer;
  /**
   * false means selection mode, where keys change the selected piece; true means move mode.
   */
  private boolean showingArrows;
  private static byte shuffleSeed;
}
