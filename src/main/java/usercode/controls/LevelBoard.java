/*
 * Runs one maze board. The constructor copies a per-cell bit layout, makes one child sprite per
 * item bit and then the player, and centres the board in the given area. A repeating intro timer
 * grows introCounter so drawContent draws the maze one cell at a time; after the last cell, the
 * items and the player become visible. Each engine tick runs update several times, which turns
 * held keys into sub-pixel speed, moves the player in whole pixels and resolves item and wall
 * contacts. handleFire applies LevelSelectState.lastResult to the item under the player, and
 * detach writes walls, items and player position into DeviceConfig.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Engine;
import com.garsazo.engine.Event;
import com.garsazo.engine.EventQueue;
import com.garsazo.engine.Listener;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.engine.TickListener;
import com.garsazo.engine.GameTimer;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.Util;
import usercode.DeviceConfig;
import usercode.states.LevelSelectState;

/**
 * Listener receives key, timer and engine events through onEvent, and TickListener drives movement
 * through onTick. Both do nothing while paused is set.
 */
public final class LevelBoard extends ViewNode implements Listener, TickListener {
  // Player animation frames: row 0 for vertical moves, row 1 for horizontal moves.
  private final int[][] frameIds = {{712, 713, 714, 715, 716, 717, 718, 719, 720, 721, 722, 723, 724, 725, 726, 727, 728,
      729, 730}, {732, 733, 734, 735, 736, 737, 738, 739, 740, 741, 742, 743, 744, 745, 746, 747, 748, 749, 750}};

  // Bits 1, 2, 4 and 8 are the left, top, right and bottom walls of a cell; higher bits mark items.
  private int[] cellFlags;

  /**
   * Wall pieces fetched by loadImages. Cell size, grid offset and board size all come from their
   * dimensions, so they must be loaded before any geometry is computed.
   */
  private Sprite topEdge;
  private Sprite topRightCorner;
  private Sprite leftEdge;
  private Sprite topLeftCorner;
  private Sprite bottomRightCorner;
  private Sprite bottomLeftCorner;
  private Sprite rightBorder;
  private Sprite bottomBorder;

  /**
   * Current indexes into rows 0 and 1 of frameIds. update moves both together, so the animation
   * keeps its phase when the player changes axis.
   */
  private int frameRow;
  private int frameColumn;

  /**
   * Added as a child only after every item sprite, so it follows them in children.
   */
  private ImageSprite player;
  /**
   * Item sprites in the same order as the leading entries of children. createSprites and
   * removeSpritesOfType fill it by copying those entries, so the player must stay after them.
   */
  private LevelSprite[] sprites;
  /**
   * The pair flashed by flashSelected: the sprite that was touched and the sprite chosen as its
   * partner.
   */
  private LevelSprite[] selectedPair;

  /**
   * The cell width is the top wall's width, and the cell height is the left wall's height.
   */
  private int cellWidth, cellHeight;
  private int rows;
  private int columns;
  // Speeds and offsets are kept in hundredths of a pixel.
  private int horizontalSpeed;
  private int verticalSpeed;
  private int horizontalOffset;
  private int verticalOffset;
  /**
   * Half the wall thickness. The grid starts this far in from the board edge, and the collision
   * lines run through the middle of the walls.
   */
  private int halfCellX;
  private int halfCellY;
  /**
   * Marks which axis currently accelerates. onKeyPressed never sets one while the other is true.
   */
  private boolean horizontalHeld;
  private boolean verticalHeld;
  /**
   * hoveredSprite is the last visible sprite found under the player in the latest collision pass.
   * lastSprite and lastDirection keep the previous pass's values for the kind-1048576 check.
   */
  private LevelSprite hoveredSprite, lastSprite;
  private byte lastDirection;
  /**
   * Dirty area for onTick: it starts as the player's rect before moving and grows by the old rect
   * of each pushed block.
   */
  private Rect previousPlayerRect;
  /**
   * Set by gameOver and by touching a kind-4194304 sprite. While it is true, onEvent and onTick
   * ignore everything; only handleFire clears it.
   */
  private boolean paused;
  /**
   * Static, yet the constructor replaces it with a new queue. It gets one event when the intro has
   * drawn every cell.
   */
  public static EventQueue sharedGroup;
  /**
   * Gets an event each time a kind-4194304 sprite pauses the board.
   */
  public EventQueue pauseGroup;
  /**
   * Gets one event per tick in which the player's cell changed.
   */
  public EventQueue tickGroup;

  /**
   * When true, both update methods accelerate opposite to the held key. The releaseTimer event
   * turns it off.
   */
  private boolean reverseMode = false;
  private GameTimer releaseTimer;
  private GameTimer resultTimer;
  /**
   * True from the moment handleFire hides every sprite until the resultTimer event. Meanwhile
   * resolveSpriteCollision does not show hidden sprites again.
   */
  private boolean revealing;
  private GameTimer introTimer;
  /**
   * Number of cells drawContent draws, counting from 0 up to cellFlags.length.
   */
  private int introCounter;
  private GameTimer flashTimer;
  /**
   * Number of flashTimer events since selectPair restarted it.
   */
  private int flashCounter;

  /**
   * startX and startY are the player's top-left in board coordinates, or -1 to centre it in the
   * cell flagged 8388608. Order matters: loadImages must come before any geometry, and
   * createSprites must run before placePlayer so the items take the first child slots.
   */
  public LevelBoard(Rect area, int[] layout, int columnCount, int rowCount, int startX, int startY) {
    super(area);
    this.cellFlags = new int[layout.length];
    // The layout is copied, so later edits by saveCellFlags change this board's array and not the
    // caller's.
    System.arraycopy(layout, 0, this.cellFlags, 0, layout.length);
    this.columns = columnCount;
    this.rows = rowCount;
    // -1 matches none of the directions 0 to 3, so the first collision pass always sees a change
    // of direction.
    this.lastDirection = -1;
    this.pauseGroup = new EventQueue();
    this.sharedGroup = new EventQueue();
    this.paused = false;

    loadImages();

    // The shifts halve the wall thickness. The full wall lengths below become the cell size.
    this.halfCellX = this.leftEdge.width >> 1;
    this.halfCellY = this.topEdge.height >> 1;
    this.horizontalHeld = false;
    this.verticalHeld = false;
    this.cellWidth = this.topEdge.width;
    this.cellHeight = this.leftEdge.height;

    // The board is sized to the cell grid plus the left and top wall thickness and the right and
    // bottom borders, then centred in area. For example, an area width of 240 and a board width of
    // 200 shift x by (240 - 200) >> 1 = 20; the subtraction binds before the shift.
    Rect copy = new Rect(area);
    copy.setSize(this.cellWidth * columnCount + this.rightBorder.width + this.leftEdge.width,
                     this.cellHeight * rowCount + this.bottomBorder.height + this.topEdge.height);
    copy.x = copy.x + (area.width - copy.width >> 1);
    copy.y = copy.y + (area.height - copy.height >> 1);
    this.bounds = copy;

    this.horizontalSpeed = 0;
    this.verticalSpeed = 0;
    this.horizontalOffset = 0;
    this.verticalOffset = 0;

    createSprites();
    placePlayer(startX, startY);
    // Items and player stay hidden until the intro has drawn every cell.
    setSpritesActive(false);

    this.introCounter = 0;
    // Each event of this timer adds one cell to introCounter in onEvent.
    this.introTimer = new GameTimer(20, true);
    this.introTimer.events.addListener(this);
    this.introTimer.restart();

    this.flashCounter = 0;
    // Created here, but only selectPair starts it.
    this.flashTimer = new GameTimer(200, true);
    this.flashTimer.events.addListener(this);
    this.selectedPair = new LevelSprite[2];

    // handleFire restarts this timer and resultTimer; their events end reverse mode and the hidden
    // phase.
    this.releaseTimer = new GameTimer(3000, false);
    this.releaseTimer.events.addListener(this);

    this.resultTimer = new GameTimer(3000, false);
    this.resultTimer.events.addListener(this);

    // Starts as the whole board; onTick replaces it before every movement pass.
    this.previousPlayerRect = new Rect(0, 0, this.bounds.width, this.bounds.height);
    this.tickGroup = new EventQueue();

    // The board listens for key presses and releases and for engine ticks from construction on.
    Stage.pressKeys.addListener(this);
    Stage.releaseKeys.addListener(this);
    Engine.addListener(this);
  }

  /**
   * Looks up the wall and border pieces by fixed CharTable ids and casts each one to Sprite.
   */
  private final void loadImages() {
    this.leftEdge = (Sprite) CharTable.getObject(497);
    this.topEdge = (Sprite) CharTable.getObject(498);
    this.topLeftCorner = (Sprite) CharTable.getObject(499);
    this.topRightCorner = (Sprite) CharTable.getObject(500);
    this.bottomRightCorner = (Sprite) CharTable.getObject(501);
    this.bottomLeftCorner = (Sprite) CharTable.getObject(502);
    this.rightBorder = (Sprite) CharTable.getObject(522);
    this.bottomBorder = (Sprite) CharTable.getObject(523);
  }

  /**
   * Finds the first cell with bit 8388608 set, or uses cell 0 if there is none. A -1 coordinate
   * centres the first frame in that cell. For example, cellWidth 16, halfCellX 2, a sprite width
   * of 10 and cell 13 with 10 columns give x = 3*16 + 2 + ((16-10)>>1) = 53.
   */
  private final void placePlayer(int startX, int startY) {
    int cellIndex = 0;

    for (int index = 0; index < this.cellFlags.length; index++) {
      if ((this.cellFlags[index] & 8388608) != 0) {
        cellIndex = index;
        break;
      }
    }

    this.frameRow = 0;
    this.frameColumn = 0;

    // Fetched only for its size; the player starts with the first vertical frame.
    Sprite playerSprite = (Sprite) CharTable.getObject(this.frameIds[0][0]);

    if (startX == -1) {
      int offsetX = this.cellWidth - playerSprite.width >> 1;
      startX = cellIndex % this.columns * this.cellWidth + this.halfCellX + offsetX;
    }

    if (startY == -1) {
      int offsetY = this.cellHeight - playerSprite.height >> 1;
      startY = cellIndex / this.columns * this.cellHeight + this.halfCellY + offsetY;
    }

    this.player = new ImageSprite(new Rect(startX, startY, playerSprite.width, playerSprite.height), this.frameIds[0][0]);

    this.addChild(this.player);
  }

  /**
   * Turns each item bit of each cell into a LevelSprite whose kind is that bit, centred in the
   * cell. The paired bits 16/32, 64/128, 256/512 and 1024/2048 share a body image, and the second
   * image depends on which bit of the pair is set. A cell with several item bits gets several
   * overlapping sprites.
   */
  private final void createSprites() {
    int spriteCount = 0;

    for (int index = 0; index < this.cellFlags.length; ++index) {
      // Top-left of the cell's inner area: the grid step plus the half-wall offset.
      int cellX = index % this.columns * this.cellWidth + this.halfCellX;
      int cellY = index / this.columns * this.cellHeight + this.halfCellY;

      if ((this.cellFlags[index] & 16) != 0 || (this.cellFlags[index] & 32) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(512);
        Sprite altImage = (Sprite) CharTable.getObject((this.cellFlags[index] & 16) != 0 ? 519 : 516);
        // (cellWidth - image width) >> 1 centres the image. For example, 16 and 12 give an inset
        // of 2.
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, altImage, (this.cellFlags[index] & 16) != 0 ? 16 : 32));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 64) != 0 || (this.cellFlags[index] & 128) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(513);
        Sprite altImage = (Sprite) CharTable.getObject((this.cellFlags[index] & 64) != 0 ? 518 : 517);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, altImage, (this.cellFlags[index] & 64) != 0 ? 64 : 128));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 256) != 0 || (this.cellFlags[index] & 512) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(521);
        Sprite altImage = (Sprite) CharTable.getObject((this.cellFlags[index] & 256) != 0 ? 519 : 516);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, altImage, (this.cellFlags[index] & 256) != 0 ? 256 : 512));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 1024) != 0 || (this.cellFlags[index] & 2048) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(520);
        Sprite altImage = (Sprite) CharTable.getObject((this.cellFlags[index] & 1024) != 0 ? 518 : 517);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, altImage, (this.cellFlags[index] & 1024) != 0 ? 1024 : 2048));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 4096) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(511);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, null, 4096));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 8192) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(508);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, null, 8192));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 16384) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(509);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, null, 16384));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 32768) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(510);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, null, 32768));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 65536) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(507);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, null, 65536));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 131072) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(504);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, null, 131072));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 262144) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(505);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, null, 262144));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 524288) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(506);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, null, 524288));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 1048576) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(515);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, null, 1048576));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 2097152) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(514);
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + (this.cellHeight - spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, null, 2097152));
        spriteCount++;
      }

      if ((this.cellFlags[index] & 4194304) != 0) {
        Sprite spriteImage = (Sprite) CharTable.getObject(503);
        // Unlike the other items, y is cellY + cellHeight minus half the image height, so this
        // sprite straddles the cell's bottom line.
        Rect spriteRect = new Rect(cellX + (this.cellWidth - spriteImage.width >> 1),
                                   cellY + this.cellHeight - (spriteImage.height >> 1),
                                   spriteImage.width, spriteImage.height);
        this.addChild(new LevelSprite(spriteRect, spriteImage, null, 4194304));
        spriteCount++;
      }
    }

    // Every item was added before any other child, so children[0..spriteCount-1] are exactly the
    // items, in the order they were made.
    this.sprites = new LevelSprite[spriteCount];

    for (int index = 0; index < spriteCount; index++) {
      this.sprites[index] = (LevelSprite) this.children[index];
    }
  }

  /**
   * Shows or hides every item and the player together.
   */
  public final void setSpritesActive(boolean active) {
    int count = this.sprites.length;

    for (int index = 0; index < count; index++) {
      this.sprites[index].setVisible(active);
    }

    this.player.setVisible(active);
  }

  /**
   * Draws cells 0 to introCounter-1 in row-major order, so the maze appears row by row as the
   * intro counter grows.
   */
  public final void drawContent() {
    int halfX = this.leftEdge.width >> 1;
    int halfY = this.topEdge.height >> 1;
    int borderHeight = this.bottomBorder.height;
    int rightWidth = this.rightBorder.width;

    // The intro timer reveals the maze cell by cell.
    for (int index = 0; index < this.introCounter; index++) {
      // Cell origin including the half-wall offset; wall pieces are drawn halfX or halfY before it
      // so they centre on the grid lines.
      int x = index % this.columns * this.cellWidth + halfX;
      int y = index / this.columns * this.cellHeight + halfY;

      if ((this.cellFlags[index] & 2) != 0) {
        GraphicsUtil.drawSprite(this.topEdge, x, y - halfY);
      }

      if ((this.cellFlags[index] & 1) != 0) {
        GraphicsUtil.drawSprite(this.leftEdge, x - halfX, y);
      }

      // The last column always gets a wall on its right line, and the last row one on its bottom
      // line, whatever the cell's bits say, so the outer edge is closed.
      if (index % this.columns == this.columns - 1) {
        GraphicsUtil.drawSprite(this.leftEdge, x + this.cellWidth - halfX, y);
      }

      if (index / this.columns == this.rows - 1) {
        GraphicsUtil.drawSprite(this.topEdge, x, y + this.cellHeight - halfY);
      }

      // A corner piece is drawn wherever two adjacent walls of the same cell meet.
      if ((this.cellFlags[index] & 1) != 0 && (this.cellFlags[index] & 2) != 0) {
        GraphicsUtil.drawSprite(this.topLeftCorner, x - halfX, y - halfY);
      }

      if ((this.cellFlags[index] & 2) != 0 && (this.cellFlags[index] & 4) != 0) {
        GraphicsUtil.drawSprite(this.topRightCorner, x + this.cellWidth - halfX, y - halfY);
      }

      if ((this.cellFlags[index] & 4) != 0 && (this.cellFlags[index] & 8) != 0) {
        GraphicsUtil.drawSprite(this.bottomRightCorner, x + this.cellWidth - halfX, y + this.cellHeight - halfY);
      }

      if ((this.cellFlags[index] & 8) != 0 && (this.cellFlags[index] & 1) != 0) {
        GraphicsUtil.drawSprite(this.bottomLeftCorner, x - halfX, y + this.cellHeight - halfY);
      }
    }

    // The borders go at the right and bottom edges of the board on every draw, whatever
    // introCounter is.
    GraphicsUtil.drawSprite(this.rightBorder, this.bounds.width - rightWidth, 0);
    GraphicsUtil.drawSprite(this.bottomBorder, 0, this.bounds.height - borderHeight);
  }

  /**
   * While the horizontal axis is active, each call adds 9 hundredths toward the held key, up to
   * 100. From rest, 11 calls give 99 and the 12th reaches the cap. Reverse mode swaps the sign. If
   * the axis is active but neither key is held, the speed stays as it is. Once the axis is
   * released, the speed moves 100 toward zero, which stops it in one call. The speed is then added
   * to the fractional offset that update turns into pixels.
   */
  private final void updateHorizontalMotion() {
    if (this.horizontalHeld) {
      if (Stage.leftHeld) {
        if (!this.reverseMode) {
          this.horizontalSpeed -= 9;
          if (this.horizontalSpeed < -100) {
            this.horizontalSpeed = -100;
          }
        } else {
          this.horizontalSpeed += 9;
          if (this.horizontalSpeed > 100) {
            this.horizontalSpeed = 100;
          }
        }
      } else if (Stage.rightHeld) {
        if (!this.reverseMode) {
          this.horizontalSpeed += 9;
          if (this.horizontalSpeed > 100) {
            this.horizontalSpeed = 100;
          }
        } else {
          this.horizontalSpeed -= 9;
          if (this.horizontalSpeed < -100) {
            this.horizontalSpeed = -100;
          }
        }
      }
    } else if (this.horizontalSpeed > 0) {
      this.horizontalSpeed -= 100;
      if (this.horizontalSpeed < 0) {
        this.horizontalSpeed = 0;
      }
    } else if (this.horizontalSpeed < 0) {
      this.horizontalSpeed += 100;
      if (this.horizontalSpeed > 0) {
        this.horizontalSpeed = 0;
      }
    }

    this.horizontalOffset += this.horizontalSpeed;
  }

  /**
   * Same rules as the horizontal update, applied to the up and down keys and the vertical speed
   * and offset.
   */
  private final void updateVerticalMotion() {
    if (this.verticalHeld) {
      if (Stage.upHeld) {
        if (!this.reverseMode) {
          this.verticalSpeed -= 9;
          if (this.verticalSpeed < -100) {
            this.verticalSpeed = -100;
          }
        } else {
          this.verticalSpeed += 9;
          if (this.verticalSpeed > 100) {
            this.verticalSpeed = 100;
          }
        }
      } else if (Stage.downHeld) {
        if (!this.reverseMode) {
          this.verticalSpeed += 9;
          if (this.verticalSpeed > 100) {
            this.verticalSpeed = 100;
          }
        } else {
          this.verticalSpeed -= 9;
          if (this.verticalSpeed < -100) {
            this.verticalSpeed = -100;
          }
        }
      }
    } else if (this.verticalSpeed > 0) {
      this.verticalSpeed -= 100;
      if (this.verticalSpeed < 0) {
        this.verticalSpeed = 0;
      }
    } else if (this.verticalSpeed < 0) {
      this.verticalSpeed += 100;
      if (this.verticalSpeed > 0) {
        this.verticalSpeed = 0;
      }
    }

    this.verticalOffset += this.verticalSpeed;
  }

  /**
   * Called when a wall or sprite stops the node. It also drops the leftover fraction, so no
   * partial pixel carries into the next move.
   */
  private final void resetHorizontalMotion() {
    this.horizontalSpeed = 0;
    this.horizontalOffset = 0;
    this.horizontalHeld = false;
  }

  private final void resetVerticalMotion() {
    this.verticalSpeed = 0;
    this.verticalOffset = 0;
    this.verticalHeld = false;
  }

  // Keeps the node inside the walls of its cell; near corners the player is nudged around the wall end.
  private final boolean resolveWallCollision(ViewNode node, int dx, int dy) {
    // 0 is right, 1 left, 2 down and 3 up, with dx taking precedence. When dx and dy are both
    // non-zero only the horizontal direction counts, and when both are zero the move counts as up.
    int direction = dx != 0 ? (dx > 0 ? 0 : 1) : (dy > 0 ? 2 : 3);
    int current;
    int cell;
    // For the cell under node's centre, cell is the x of the right wall line, (column+1)*cellWidth
    // + halfCellX, and cellLeft is cell - cellWidth + halfCellX. For example, cellWidth 16,
    // halfCellX 2 and column 3 give 66 and 52. cellBottom and cellTop follow the same rule on y.
    int cellLeft = (cell = ((current = this.cellIndex(node.bounds)) % this.columns + 1) * this.cellWidth + this.halfCellX) - this.cellWidth + this.halfCellX;
    int cellBottom;
    int cellTop = (cellBottom = (current / this.columns + 1) * this.cellHeight + this.halfCellY) - this.cellHeight + this.halfCellY;

    int hitLeft = 0;
    int hitTop = 0;
    int hitRight = 0;
    int hitBottom = 0;
    boolean blocked = false;
    // Only the player is nudged around wall ends; other nodes are just stopped.
    boolean isPlayer = node instanceof ImageSprite;

    // Only one of right and left is handled per call, right first. If the side has a wall the node
    // is placed back; otherwise hitRight or hitLeft records that it is crossing an open side.
    if (node.bounds.right() >= cell && node.bounds.x < cell) {
      hitRight = 1;
      if ((this.cellFlags[current] & 4) != 0) {
        // With cell 66, halfCellX 2 and a width of 10, this gives x = 54.
        node.bounds.x = cell - node.bounds.width - this.halfCellX;
        this.resetHorizontalMotion();
        hitRight = 0;
        blocked = true;
      }
    } else if (node.bounds.x <= cellLeft && node.bounds.right() > cellLeft) {
      hitLeft = 1;
      if ((this.cellFlags[current] & 1) != 0) {
        node.bounds.x = cellLeft + this.halfCellX;
        this.resetHorizontalMotion();
        hitLeft = 0;
        blocked = true;
      }
    }

    // Same test on y: bottom first, then top.
    if (node.bounds.bottom() >= cellBottom && node.bounds.y < cellBottom) {
      hitBottom = 1;
      if ((this.cellFlags[current] & 8) != 0) {
        hitBottom = 0;
        node.bounds.y = cellBottom - node.bounds.height - this.halfCellY;
        this.resetVerticalMotion();
        blocked = true;
      }
    } else if (node.bounds.y <= cellTop && node.bounds.bottom() > cellTop) {
      hitTop = 1;
      if ((this.cellFlags[current] & 2) != 0) {
        hitTop = 0;
        node.bounds.y = cellTop + this.halfCellY;
        this.resetVerticalMotion();
        blocked = true;
      }
    }

    // Crossing two open sides at once means the node is at a corner. The walls of the diagonal
    // cell tell whether a wall end reaches into that corner. neighborCell measures from the
    // player's cell, not from node's.
    if (hitLeft != 0 && hitTop != 0) {
      int neighbor = this.neighborCell((byte) 0);
      if ((this.cellFlags[neighbor] & 8) != 0 || (this.cellFlags[neighbor] & 4) != 0) {
        // Moving left: x snaps to the inner side of the left wall. If less than half the player's
        // height lies above cellTop, it moves one pixel down to slide round the wall end; if that
        // lands on a visible sprite, the shift is undone and horizontal motion stops. Otherwise
        // horizontal motion stops at once.
        if (direction == 1) {
          node.bounds.x = cellLeft + this.halfCellX;
          if (isPlayer && cellTop - node.bounds.y < node.bounds.height >> 1) {
            node.bounds.y++;
            if (this.isBlockedBySprite(node, 0, 1)) {
              this.resetHorizontalMotion();
            }
          } else {
            this.resetHorizontalMotion();
          }
        } else {
          // Moving vertically: y snaps below the top wall, and the player slides one pixel right
          // under the same half-size rule.
          node.bounds.y = cellTop + this.halfCellY;
          if (isPlayer && cellLeft - node.bounds.x < node.bounds.width >> 1) {
            node.bounds.x++;
            if (this.isBlockedBySprite(node, 1, 0)) {
              this.resetVerticalMotion();
            }
          } else {
            this.resetVerticalMotion();
          }
        }
        blocked = true;
      }
    } else if (hitTop != 0 && hitRight != 0) {
      // Top-right corner: the diagonal cell is up-right, and a wall end comes from its left or
      // bottom wall.
      int neighbor = this.neighborCell((byte) 1);
      if ((this.cellFlags[neighbor] & 1) != 0 || (this.cellFlags[neighbor] & 8) != 0) {
        if (direction == 0) {
          node.bounds.x = cell - node.bounds.width - this.halfCellX;
          if (isPlayer && cellTop - node.bounds.y < node.bounds.height >> 1) {
            node.bounds.y++;
            if (this.isBlockedBySprite(node, 0, 1)) {
              this.resetHorizontalMotion();
            }
          } else {
            this.resetHorizontalMotion();
          }
        } else {
          node.bounds.y = cellTop + this.halfCellY;
          if (isPlayer && cell - node.bounds.x > node.bounds.width >> 1) {
            node.bounds.x--;
            if (this.isBlockedBySprite(node, -1, 0)) {
              this.resetVerticalMotion();
            }
          } else {
            this.resetVerticalMotion();
          }
        }
        blocked = true;
      }
    } else if (hitRight != 0 && hitBottom != 0) {
      // Bottom-right corner: the diagonal cell is down-right, and its left or top wall can end
      // here. The slides go up or left.
      int neighbor = this.neighborCell((byte) 2);
      if ((this.cellFlags[neighbor] & 1) != 0 || (this.cellFlags[neighbor] & 2) != 0) {
        if (direction == 0) {
          node.bounds.x = cell - node.bounds.width - this.halfCellX;
          if (isPlayer && cellBottom - node.bounds.y > node.bounds.height >> 1) {
            node.bounds.y--;
            if (this.isBlockedBySprite(node, 0, -1)) {
              this.resetHorizontalMotion();
            }
          } else {
            this.resetHorizontalMotion();
          }
        } else {
          node.bounds.y = cellBottom - node.bounds.height - this.halfCellY;
          if (isPlayer && cell - node.bounds.x > node.bounds.width >> 1) {
            node.bounds.x--;
            if (this.isBlockedBySprite(node, -1, 0)) {
              this.resetVerticalMotion();
            }
          } else {
            this.resetVerticalMotion();
          }
        }
        blocked = true;
      }
    } else if (hitLeft != 0 && hitBottom != 0) {
      // Bottom-left corner: the diagonal cell is down-left, and its right or top wall can end
      // here.
      int neighbor = this.neighborCell((byte) 3);
      if ((this.cellFlags[neighbor] & 4) != 0 || (this.cellFlags[neighbor] & 2) != 0) {
        if (direction == 1) {
          node.bounds.x = cellLeft + this.halfCellX;
          if (isPlayer && cellBottom - node.bounds.y > node.bounds.height >> 1) {
            node.bounds.y--;
            if (this.isBlockedBySprite(node, 0, -1)) {
              this.resetHorizontalMotion();
            }
          } else {
            this.resetHorizontalMotion();
          }
        } else {
          node.bounds.y = cellBottom - node.bounds.height - this.halfCellY;
          if (isPlayer && cellLeft - node.bounds.x < node.bounds.width >> 1) {
            node.bounds.x++;
            if (this.isBlockedBySprite(node, 1, 0)) {
              this.resetVerticalMotion();
            }
          } else {
            this.resetVerticalMotion();
          }
        }
        blocked = true;
      }
    }

    // True when any wall stopped or snapped the node. For a pushed block, this is how
    // resolveSpriteCollision learns that the block is stuck.
    return blocked;
  }

  /**
   * Reacts to each visible item that node overlaps, by kind. hoveredSprite is set only when node
   * is the player, so the return value is false for any other node.
   */
  private final boolean resolveSpriteCollision(ViewNode node, int dx, int dy) {
    int direction = dx != 0 ? (dx > 0 ? 0 : 1) : (dy > 0 ? 2 : 3);
    this.hoveredSprite = null;
    int count = this.sprites.length;

    for (int index = 0; index < count; index++) {
      if (node.bounds.intersects(this.sprites[index].bounds)) {
        if (this.sprites[index].visible) {
          if (node == this.player) {
            this.hoveredSprite = this.sprites[index];
          }

          kindSwitch:
          switch (this.sprites[index].kind) {
            case 16:
            case 32:
            case 64:
            case 128:
            case 256:
            case 512:
            case 1024:
            case 2048:
              switch (direction) {
                case 0:
                  node.bounds.x = this.sprites[index].bounds.x - node.bounds.width;
                  this.resetHorizontalMotion();
                  break;
                case 1:
                  node.bounds.x = this.sprites[index].bounds.right();
                  this.resetHorizontalMotion();
                  break;
                case 2:
                  node.bounds.y = this.sprites[index].bounds.y - node.bounds.height;
                  this.resetVerticalMotion();
                  break;
                case 3:
                  node.bounds.y = this.sprites[index].bounds.bottom();
                  this.resetVerticalMotion();
                default:
                  break;
              }

              if (this.sprites[index].kind != 16 && this.sprites[index].kind != 64 && this.sprites[index].kind != 256 && this.sprites[index].kind != 1024) {
                this.selectPair(this.sprites[index]);
              } else {
                this.gameOver();
              }
              break;
            // Kinds 4096, 8192, 16384 and 32768 can be crossed except in one direction each:
            // right, down, left and up. Moving that way, node is stepped back; if it then no
            // longer overlaps, this step was the one that entered, so node is placed flush and
            // gameOver runs. If it still overlaps, it was already inside and the step is put back.
            // A sprite with no image gets its images set first.
            case 4096:
              if (this.sprites[index].image == null) {
                this.sprites[index].setImages((Sprite) CharTable.getObject(511),
                                              (Sprite) CharTable.getObject(518));
              }

              if (direction == 0) {
                node.bounds.x -= dx;
                if (!node.bounds.intersects(this.sprites[index].bounds)) {
                  node.bounds.x = this.sprites[index].bounds.x - node.bounds.width;
                  this.resetHorizontalMotion();
                  this.gameOver();
                } else {
                  node.bounds.x += dx;
                }
              }
              break;
            case 8192:
              if (this.sprites[index].image == null) {
                this.sprites[index].setImages((Sprite) CharTable.getObject(508),
                                              (Sprite) CharTable.getObject(518));
              }

              if (direction == 2) {
                node.bounds.y -= dy;
                if (!node.bounds.intersects(this.sprites[index].bounds)) {
                  node.bounds.y = this.sprites[index].bounds.y - node.bounds.height;
                  this.resetVerticalMotion();
                  this.gameOver();
                } else {
                  node.bounds.y += dy;
                }
              }
              break;
            case 16384:
              if (this.sprites[index].image == null) {
                this.sprites[index].setImages((Sprite) CharTable.getObject(509),
                                              (Sprite) CharTable.getObject(518));
              }

              if (direction == 1) {
                node.bounds.x -= dx;
                if (!node.bounds.intersects(this.sprites[index].bounds)) {
                  node.bounds.x = this.sprites[index].bounds.right();
                  this.resetHorizontalMotion();
                  this.gameOver();
                } else {
                  node.bounds.x += dx;
                }
              }
              break;
            case 32768:
              if (this.sprites[index].image == null) {
                this.sprites[index].setImages((Sprite) CharTable.getObject(510),
                                              (Sprite) CharTable.getObject(518));
              }

              if (direction == 3) {
                node.bounds.y -= dy;
                if (!node.bounds.intersects(this.sprites[index].bounds)) {
                  node.bounds.y = this.sprites[index].bounds.bottom();
                  this.resetVerticalMotion();
                  this.gameOver();
                } else {
                  node.bounds.y += dy;
                }
              }
              break;
            // Kinds 65536 to 524288 use the same entry test for right, down, left and up, but only
            // block node instead of ending the game.
            case 65536:
              if (direction == 0) {
                node.bounds.x -= dx;
                if (!node.bounds.intersects(this.sprites[index].bounds)) {
                  node.bounds.x = this.sprites[index].bounds.x - node.bounds.width;
                  this.resetHorizontalMotion();
                } else {
                  node.bounds.x += dx;
                }
              }
              break;
            case 131072:
              if (direction == 2) {
                node.bounds.y -= dy;
                if (!node.bounds.intersects(this.sprites[index].bounds)) {
                  node.bounds.y = this.sprites[index].bounds.y - node.bounds.height;
                  this.resetVerticalMotion();
                } else {
                  node.bounds.y += dy;
                }
              }
              break;
            case 262144:
              if (direction == 1) {
                node.bounds.x -= dx;
                if (!node.bounds.intersects(this.sprites[index].bounds)) {
                  node.bounds.x = this.sprites[index].bounds.right();
                  this.resetHorizontalMotion();
                } else {
                  node.bounds.x += dx;
                }
              }
              break;
            case 524288:
              if (direction == 3) {
                node.bounds.y -= dy;
                if (!node.bounds.intersects(this.sprites[index].bounds)) {
                  node.bounds.y = this.sprites[index].bounds.bottom();
                  this.resetVerticalMotion();
                } else {
                  node.bounds.y += dy;
                }
              }
              break;
            // A kind-1048576 sprite may be crossed only while the player keeps the same direction
            // over the same sprite as in the last pass. Stepping onto it from elsewhere, meeting a
            // different one, or turning calls gameOver.
            case 1048576:
              if (this.hoveredSprite != this.lastSprite || direction != this.lastDirection) {
                this.resetHorizontalMotion();
                this.resetVerticalMotion();
                this.gameOver();
              }
              break;
            case 2097152:
              // A pushable block: move it along and stop the node if the block is stuck.
              int overlap;
              // Adds the block's rect before it moves to the area that onTick repaints.
              this.previousPlayerRect.union(this.sprites[index].bounds);

              // Moving right, the block shifts by dx. Moving left, down or up, it shifts by the
              // overlap, which ends it flush with node. If a wall or another visible sprite then
              // stops it, node is placed flush with the block's final position.
              switch (direction) {
                case 0:
                  overlap = node.bounds.right() - this.sprites[index].bounds.x;
                  this.sprites[index].bounds.x += dx;
                  if (this.resolveWallCollision(this.sprites[index], overlap, 0) || this.isBlockedBySprite(this.sprites[index], overlap, 0)) {
                    node.bounds.x = this.sprites[index].bounds.x - node.bounds.width;
                    this.resetHorizontalMotion();
                  }
                  break kindSwitch;
                case 1:
                  overlap = node.bounds.x - this.sprites[index].bounds.right();
                  this.sprites[index].bounds.x += overlap;
                  if (this.resolveWallCollision(this.sprites[index], overlap, 0) || this.isBlockedBySprite(this.sprites[index], overlap, 0)) {
                    node.bounds.x = this.sprites[index].bounds.right();
                    this.resetHorizontalMotion();
                  }
                  break kindSwitch;
                case 2:
                  // verticalOffset holds the overlap in pixels here. resetVerticalMotion clears it
                  // again only when the block is stuck.
                  this.verticalOffset = node.bounds.bottom() - this.sprites[index].bounds.y;
                  this.sprites[index].bounds.y += this.verticalOffset;
                  if (this.resolveWallCollision(this.sprites[index], 0, this.verticalOffset) || this.isBlockedBySprite(this.sprites[index], 0, this.verticalOffset)) {
                    node.bounds.y = this.sprites[index].bounds.y - node.bounds.height;
                    this.resetVerticalMotion();
                  }
                  break kindSwitch;
                case 3:
                  this.verticalOffset = node.bounds.y - this.sprites[index].bounds.bottom();
                  this.sprites[index].bounds.y += this.verticalOffset;
                  if (this.resolveWallCollision(this.sprites[index], 0, this.verticalOffset) || this.isBlockedBySprite(this.sprites[index], 0, this.verticalOffset)) {
                    node.bounds.y = this.sprites[index].bounds.bottom();
                    this.resetVerticalMotion();
                  }
                default:
                  break kindSwitch;
              }
            // Pauses the board and signals pauseGroup; handleFire clears the pause.
            case 4194304:
              this.paused = true;
              this.pauseGroup.pushEvent();
            default:
              break;
          }
        }
      } else if (!this.revealing && !this.sprites[index].visible) {
        this.sprites[index].setVisible(true);
      }
    }

    // Kept for the kind-1048576 test of the next pass.
    this.lastSprite = this.hoveredSprite;
    this.lastDirection = (byte) direction;

    return this.hoveredSprite != null;
  }

  /**
   * On the first overlap with another visible item, the move is undone by (dx, dy) and the method
   * returns true. The player is not in sprites, so it never counts as an obstacle here.
   */
  private final boolean isBlockedBySprite(ViewNode node, int dx, int dy) {
    int count = this.sprites.length;

    for (int index = 0; index < count; index++) {
      if (node != this.sprites[index] && node.bounds.intersects(this.sprites[index].bounds) && this.sprites[index].visible) {
        node.bounds.translate(-dx, -dy);
        return true;
      }
    }

    return false;
  }

  /**
   * onTick calls this repeatedly. Only whole pixels move the player: horizontalOffset 250 gives
   * stepX 2 and leaves 50, and -250 gives -2 and leaves -50, since Java division and remainder
   * truncate toward zero.
   */
  public final void update() {
    int stepX = 0;

    this.updateHorizontalMotion();
    this.updateVerticalMotion();

    if (Util.absolute(stepX = this.horizontalOffset / 100) > 0) {
      if (stepX > 0) {
        // Both indexes advance and wrap together. The two frame rows have the same length, so they
        // stay in step.
        this.frameColumn++;
        this.frameRow++;
        this.frameColumn %= this.frameIds[1].length;
        this.frameRow %= this.frameIds[0].length;
      } else if (stepX < 0) {
        this.frameColumn--;
        this.frameRow--;
        // Going below 0 wraps both indexes to the last frame.
        if (this.frameColumn < 0) {
          this.frameColumn = this.frameIds[1].length - 1;
          this.frameRow = this.frameIds[0].length - 1;
        }
      }

      this.player.setImage(this.frameIds[1][this.frameColumn]);
      this.player.bounds.x += stepX;
      this.horizontalOffset %= 100;
    }

    int stepY;
    if (Util.absolute(stepY = this.verticalOffset / 100) > 0) {
      if (stepY > 0) {
        this.frameRow++;
        this.frameColumn++;
        this.frameRow %= this.frameIds[0].length;
        this.frameColumn %= this.frameIds[1].length;
      } else if (stepY < 0) {
        this.frameRow--;
        this.frameColumn--;
        if (this.frameRow < 0) {
          this.frameRow = this.frameIds[0].length - 1;
          this.frameColumn = this.frameIds[1].length - 1;
        }
      }

      this.player.setImage(this.frameIds[0][this.frameRow]);
      this.player.bounds.y += stepY;
      this.verticalOffset %= 100;
    }

    // Items are resolved before walls, and only when the player moved at least one pixel.
    if (stepX != 0 || stepY != 0) {
      this.resolveSpriteCollision(this.player, stepX, stepY);
      this.resolveWallCollision(this.player, stepX, stepY);
    }
  }

  /**
   * Returns the diagonal neighbour of the player's cell: 0 up-left, 1 up-right, 2 down-right, 3
   * down-left, clamped to the array. With 10 columns, cell 25 and direction 2 give 36, while cell
   * 10 and direction 0 give -1, which clamps to 0.
   */
  private final int neighborCell(byte direction) {
    int cell = 0;
    int current = this.cellIndex(this.player.bounds);

    switch (direction) {
      case 0:
        cell = current - this.columns - 1;
        break;
      case 1:
        cell = current - this.columns + 1;
        break;
      case 2:
        cell = current + this.columns + 1;
        break;
      case 3:
        cell = current + this.columns - 1;
    }

    if (cell < 0) {
      cell = 0;
    } else if (cell > this.cellFlags.length - 1) {
      cell = this.cellFlags.length - 1;
    }

    return cell;
  }

  /**
   * Returns the cell that contains the centre of area, clamped to the array. With 16-pixel cells
   * and 10 columns, x 20, width 8, y 40 and height 8 give centre (24, 44): row 2, column 1, index
   * 21.
   */
  private final int cellIndex(Rect area) {
    int index;
    if ((index = (area.y + (area.height >> 1)) / this.cellHeight * this.columns + (area.x + (area.width >> 1)) / this.cellWidth) < 0) {
      index = 0;
    } else if (index > this.cellFlags.length - 1) {
      index = this.cellFlags.length - 1;
    }

    return index;
  }

  /**
   * Freezes the board before handing control to LevelSelectState.
   */
  private final void gameOver() {
    this.paused = true;
    LevelSelectState.returnToMenu();
  }

  /**
   * While paused, every event is dropped, timer events included, so a timer that fires during a
   * pause has no effect. Otherwise the event's owner picks the handler.
   */
  public final void onEvent(Event event) {
    if (this.paused) {
      return;
    }

    if (event.owner == Stage.pressKeys) {
      this.onKeyPressed(event.intValue);
      return;
    }

    if (event.owner == Stage.releaseKeys) {
      this.onKeyReleased(event.intValue);
      return;
    }

    // Each intro event reveals one more cell. The last one stops the timer, shows the items and
    // the player, signals sharedGroup and registers for keys and engine events.
    if (event.owner == this.introTimer.events) {
      this.introCounter++;
      if (this.introCounter == this.cellFlags.length) {
        this.introTimer.stop();
        this.setSpritesActive(true);
        this.sharedGroup.pushEvent();
        Stage.pressKeys.addListener(this);
        Stage.releaseKeys.addListener(this);
        Engine.addListener(this);
      }
      this.repaint();
      return;
    }

    if (event.owner == this.flashTimer.events) {
      this.flashSelected();
      return;
    }

    // Ends the reversed controls started by handleFire.
    if (event.owner == this.releaseTimer.events) {
      this.reverseMode = false;
      return;
    }

    // Ends the hidden phase. Sprites not under the player are shown now; those still under it
    // reappear once resolveSpriteCollision finds them no longer overlapped.
    if (event.owner == this.resultTimer.events) {
      int count = this.sprites.length;

      for (int index = 0; index < count; index++) {
        if (!this.player.bounds.intersects(this.sprites[index].bounds)) {
          this.sprites[index].setVisible(true);
        }
      }

      this.revealing = false;
    }
  }

  /**
   * Only kinds 32, 128, 512 and 2048 start a flash, each paired with the kind one bit lower. The
   * scan keeps the first sprite of that kind; if there is none, selectedPair[1] ends as the last
   * sprite in the array.
   */
  private final void selectPair(LevelSprite sprite) {
    int partnerKind;
    switch (sprite.kind) {
      case 16:
        return;
      case 32:
        partnerKind = 16;
        break;
      case 64:
        return;
      case 128:
        partnerKind = 64;
        break;
      case 256:
        return;
      case 512:
        partnerKind = 256;
        break;
      case 1024:
        return;
      case 2048:
        partnerKind = 1024;
        break;
      default:
        return;
    }

    this.selectedPair[0] = sprite;
    int count = this.sprites.length;

    for (int index = 0; index < count; index++) {
      this.selectedPair[1] = this.sprites[index];
      if (this.selectedPair[1].kind == partnerKind) {
        break;
      }
    }

    // Restarting resets the flash even if one is already running.
    this.flashCounter = 0;
    this.flashTimer.restart();
  }

  /**
   * Toggles both sprites' selected flag on events 1 to 8. Eight toggles end where they began; on
   * the 9th event the timer stops and both are left selected.
   */
  private final void flashSelected() {
    this.flashCounter++;
    if (this.flashCounter > 8) {
      this.flashTimer.stop();
      this.selectedPair[0].selected = true;
      this.selectedPair[1].selected = true;
    } else {
      this.selectedPair[0].selected = !this.selectedPair[0].selected;
      this.selectedPair[1].selected = !this.selectedPair[1].selected;
    }

    this.selectedPair[0].repaint();
    this.selectedPair[1].repaint();
  }

  /**
   * Keys -4 and -3 activate the horizontal axis, and -2 and -1 the vertical one. A press is
   * ignored while the other axis is active, so only one axis accelerates at a time.
   */
  public final void onKeyPressed(int key) {
    switch (key) {
      case -4:
        if (this.verticalHeld) {
          return;
        }
        this.horizontalHeld = true;
        return;
      case -3:
        if (this.verticalHeld) {
          return;
        }
        this.horizontalHeld = true;
        return;
      case -2:
        if (this.horizontalHeld) {
          return;
        }
        this.verticalHeld = true;
        return;
      case -1:
        if (this.horizontalHeld) {
          return;
        }
        this.verticalHeld = true;
    }
  }

  /**
   * Releasing a key of one axis hands control to the other axis if Stage reports that one of its
   * keys is still held.
   */
  public final void onKeyReleased(int key) {
    switch (key) {
      case -4:
      case -3:
        this.horizontalHeld = false;
        this.verticalHeld = Stage.downHeld || Stage.upHeld;
        break;
      case -2:
      case -1:
        this.verticalHeld = false;
        this.horizontalHeld = Stage.leftHeld || Stage.rightHeld;
    }
  }

  /**
   * Clears the pause and applies the outcome in LevelSelectState.lastResult to hoveredSprite,
   * which results 0 and 1 read without a null check. Any other result only unpauses.
   */
  public final void handleFire() {
    this.paused = false;
    if (LevelSelectState.lastResult == 0) {
      // Result 0: kinds 16, 64, 256 and 1024 remove themselves and their paired kind. The one-way
      // kinds turn half round, 4096 with 16384 and 8192 with 32768, by changing kind and image.
      // Kind 1048576 hides every sprite and starts resultTimer.
      switch (this.hoveredSprite.kind) {
        case 16:
          this.removeSpritesOfType(16, 32);
          break;
        case 64:
          this.removeSpritesOfType(64, 128);
          break;
        case 256:
          this.removeSpritesOfType(256, 512);
          break;
        case 1024:
          this.removeSpritesOfType(1024, 2048);
          break;
        case 4096:
          this.hoveredSprite.setImages((Sprite) CharTable.getObject(509), null);
          this.hoveredSprite.kind = 16384;
          break;
        case 8192:
          this.hoveredSprite.setImages((Sprite) CharTable.getObject(510), null);
          this.hoveredSprite.kind = 32768;
          break;
        case 16384:
          this.hoveredSprite.setImages((Sprite) CharTable.getObject(511), null);
          this.hoveredSprite.kind = 4096;
          break;
        case 32768:
          this.hoveredSprite.setImages((Sprite) CharTable.getObject(508), null);
          this.hoveredSprite.kind = 8192;
          break;
        case 1048576:
          int count = this.sprites.length;

          for (int index = 0; index < count; index++) {
            this.sprites[index].setVisible(false);
          }

          this.revealing = true;
          this.resultTimer.restart();
      }
    } else if (LevelSelectState.lastResult == 1) {
      // Result 1: one-way kinds reverse the controls until releaseTimer fires. Kind 1048576 clears
      // lastSprite, so the next pass while still on it counts as a change. Kinds 16, 64, 256 and
      // 1024 take 10 from DeviceConfig.boardSecondsLeft, but not below 0.
      switch (this.hoveredSprite.kind) {
        case 4096:
        case 8192:
        case 16384:
        case 32768:
          this.reverseMode = true;
          this.releaseTimer.restart();
          break;
        case 1048576:
          this.lastSprite = null;
          break;
        case 16:
        case 64:
        case 256:
        case 1024:
          DeviceConfig.boardSecondsLeft -= 10;
          if (DeviceConfig.boardSecondsLeft < 0) {
            DeviceConfig.boardSecondsLeft = 0;
          }
      }
    }
  }

  /**
   * Detaches every sprite of either kind, then rebuilds sprites by copying the first count
   * children. That holds only while the items come before the player in children and detached
   * sprites leave that array.
   */
  public final void removeSpritesOfType(int kindA, int kindB) {
    int count = this.sprites.length;

    for (int index = 0; index < this.sprites.length; index++) {
      int kind;
      if ((kind = this.sprites[index].kind) == kindA || kind == kindB) {
        this.sprites[index].detach();
        count--;
      }
    }

    this.sprites = new LevelSprite[count];

    for (int index = 0; index < count; index++) {
      this.sprites[index] = (LevelSprite) this.children[index];
    }
  }

  /**
   * Keeps only the wall bits of each cell, so cell flags 8388608 | 5 become 5. It then ORs each
   * sprite's kind into the cell under its top-left corner, so a pushed block is stored where it
   * now stands and removed items are gone. The result goes into DeviceConfig.boardCells in the
   * form the constructor takes as layout.
   */
  private final void saveCellFlags() {
    for (int index = 0; index < this.cellFlags.length; index++) {
      int flags = 0;
      if ((this.cellFlags[index] & 1) != 0) {
        flags = 1;
      }
      if ((this.cellFlags[index] & 2) != 0) {
        flags |= 2;
      }
      if ((this.cellFlags[index] & 4) != 0) {
        flags |= 4;
      }
      if ((this.cellFlags[index] & 8) != 0) {
        flags |= 8;
      }
      this.cellFlags[index] = flags;
    }

    int count = this.sprites.length;
    for (int index = 0; index < count; index++) {
      int cell = this.sprites[index].bounds.y / this.cellHeight * this.columns + this.sprites[index].bounds.x / this.cellWidth;
      this.cellFlags[cell] |= this.sprites[index].kind;
    }

    DeviceConfig.boardCells = this.cellFlags;
  }

  public final void onTick(int steps) {
    if (this.paused) return;

    int cell = this.cellIndex(this.player.bounds);
    // Runs update once for each full 10 above the first 10 of steps. For example, 35 runs it three
    // times (at 35, 25 and 15), and 10 or less runs it not at all. The remainder is not carried
    // into the next tick.
    for (this.previousPlayerRect = new Rect(this.player.bounds); steps > 10; steps -= 10) {
      this.update();
    }
    // Each cell the player enters is a step of the route that tickGroup counts.
    if (this.cellIndex(this.player.bounds) != cell) this.tickGroup.pushEvent();

    // Repaints one rectangle that covers the player's old and new positions and any pushed blocks.
    if (!this.previousPlayerRect.sameAs(this.player.bounds)) {
      this.previousPlayerRect.union(this.player.bounds);
      this.repaintRect(this.previousPlayerRect);
    }
  }

  /**
   * Removes the node first, then saves the walls, the items and the player's top-left in the form
   * the constructor takes. It then stops the timers, resets lastResult to -1 and unsubscribes from
   * keys and the engine.
   */
  public final void detach() {
    super.detach();

    this.saveCellFlags();

    DeviceConfig.boardPlayerX = this.player.bounds.x;
    DeviceConfig.boardPlayerY = this.player.bounds.y;

    // introTimer, flashTimer and releaseTimer are cancelled and dropped; resultTimer is only
    // cancelled.
    this.introTimer.cancel();
    this.introTimer = null;

    this.flashTimer.cancel();
    this.flashTimer = null;

    LevelSelectState.lastResult = -1;

    this.releaseTimer.cancel();
    this.releaseTimer = null;

    this.resultTimer.cancel();

    Stage.pressKeys.removeListener(this);
    Stage.releaseKeys.removeListener(this);
    Engine.removeListener(this);
  }

}
