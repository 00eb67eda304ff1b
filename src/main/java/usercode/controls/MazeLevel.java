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
import com.garsazo.lcdui.AnimationData;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.AnimationControl;
import com.garsazo.sapi.PageView;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.Util;
import usercode.DeviceConfig;

/**
 * A single level in the game. On instantiation:
 *  - the level layout
 *  - a character sprite
 * are loaded and the level starts listening to the main Stage.
 * it can then generate events:
 * - if the player reaches the goal tile from the right direction
 * - if the player leaves the playfield
 */
public final class MazeLevel extends ViewNode implements Listener, TickListener {
  
  
  /**
   * Last used slot of DeviceConfig.mazeProgress; each finished pickup pre-increments it, so the
   * first index is written to slot 4, just after the four fixed state slots.
   */
  private int returnSlot = 3;

  public static final byte KILL_TILE = 0;
  public static final byte WIN_TILE = 1;
  public static final byte POWER_TILE = 2;
  public static final byte SPOOF_TILE = 3;
  public static final byte BONUS_TILE = 4;


  public EventQueue winEvent;
  public EventQueue deathEvent;
  
  private int[][] moveFrameIds = {
    {0x2c8,0x2c9,0x2ca,0x2cb,0x2cc,0x2cd,0x2ce,0x2cf,0x2d0,0x2d1,0x2d2,0x2d3,0x2d4,0x2d5,0x2d6,0x2d7,0x2d8,0x2d9,0x2da,},//vertical
    {0x2dc,0x2dd,0x2de,0x2df,0x2e0,0x2e1,0x2e2,0x2e3,0x2e4,0x2e5,0x2e6,0x2e7,0x2e8,0x2e9,0x2ea,0x2eb,0x2ec,0x2ed,0x2ee,},//horizontal
  };

  private int[] animFrameIds = {
    0x2f0,0x2f1,0x2f2,0x2f3,0x2f4,0x2f5,0x2f6,0x2f7,
  };

  private byte animStep = 0;
  
  private byte frameIndex = 0;

  public static boolean started = false;

  /**
   * Direction we're currently heading in
   */
  private int direction;

  /**
   * Absolute bounds of our player sprite.
   */
  private Rect player;

  /**
   * we need a reference to the previous player position
   * in order to figure out which ... whatever, we repaint
   * the right parts of the screen.
   */
  private Rect previousPos;

  /**
   * the basic layout for this level.
   */
  private AnimationData level;


  private GameTimer animTimer;
  /**
   * blink timer for the bonus tiles
   */
  private GameTimer powerTimer;

  /**
   * the timer that drives the pickup animation of a power tile.
   */
  private GameTimer pickupTimer;

  /**
   * Used for animating portals.
   */
  private AnimationControl[] animSprites = new AnimationControl[2];
  /**
   * A table containing the bounds of all tiles in the level
   * the tiles are taken from the AnimationData 'level'
   */
  private Rect[] tileBounds;

  /**
   * The kind of each tile (see the *_TILE constants)
   */
  private byte[] tileKinds;

  /**
   * the (up to 2) indices into the 'level' array that hold references to 'spoof' cells
   */
  private byte[] portalIndices = new byte[2];

  /**
   * The direction to be followed when we hit the 'win' tile
   */
  private byte targetDirection;

  /**
   * just remembering which level we're on.
   */
  private int levelIndex;

  /**
   * Offset applied to the tile positions of the level
   */
  private int offsetX = Util.lastTouchPoint.x;

  private int offsetY = Util.lastTouchPoint.y;

  /**
   * Stores the next sprite id to screw in when we're picking up a new power tile
   */

  private int nextSpriteId;
  
  /**
   * Stores the next tile index to screw in when we're picking up a new power tile
   */
  private byte pendingTile;

  /**
   * Stores the (up to) 10 indices that hold our bonus tile animations
   */ 
  private byte[] bonusIndices = new byte[10];

  /**
   * used to reverse the bonus animation trigger
   */
  private boolean blinking;

  /** moving distance. */
  private int deltaX = 0;
  private int deltaY = 0;
  public int moveStep;

  public MazeLevel(final Rect bounds,final int levelId,boolean restore) {
    super(bounds);
    
    levelIndex = levelId;

    winEvent = new EventQueue();
    deathEvent = new EventQueue();
    
    // offset of the level relative to the given bounds
    offsetX = Util.lastTouchPoint.x - bounds.x;
    offsetY = Util.lastTouchPoint.y - bounds.y;

    loadLevel(levelIndex);

    if (restore) {
      // Restore layout in DeviceConfig.mazeProgress: [0],[1] player x/y, [2] direction, [3] started
      // flag (non-zero means moving), and from [4] on the indices of power tiles already picked
      // up, ended by the first zero.
      player.setPosition(DeviceConfig.mazeProgress[0], DeviceConfig.mazeProgress[1]);
      direction = DeviceConfig.mazeProgress[2];
      started = (DeviceConfig.mazeProgress[3] != 0);

      for ( int i=4; i<DeviceConfig.mazeProgress.length; i++) {
        if ( DeviceConfig.mazeProgress[i] != 0) {
          // A null bound removes the tile from collision tests, and setReversed(false) is applied
          // to its entry here just as when a pickup finishes.
          tileBounds[DeviceConfig.mazeProgress[i]] = null;
          level.getEntry(0, DeviceConfig.mazeProgress[i]).setReversed(false);
          // The next pickup is recorded after the restored ones.
          returnSlot = i;
        } else {
          break;
        }
      }

      // Only resume ticking if the saved state says the player was moving when it was saved.
      if (started) {
        Engine.addListener(this);
      }

    }

    Stage.pressKeys.addListener(this);


  }
  
  
  public  final void loadLevel(int levelId) {
    
    // Write cursors for portalIndices/animSprites and bonusIndices; there is room for 2 portals
    // and 10 bonus tiles, and more in a level would overrun the arrays.
    byte portalCursor = 0;
    byte bonusCursor = 0;
    
    CharTable.unlock(levelId);

    // initialize the player extents with the first frame for ease of computation.
    final Sprite first = (Sprite)CharTable.getObject(moveFrameIds[0][0]);
    // Only width and height matter here; the position is set when the loop meets the player's
    // start tile.
    player = new Rect(0,0,first.width,first.height);
    
    // Work on a copy, since entries are re-framed and toggled during play.
    level = AnimationData.copy((AnimationData)CharTable.getObject(levelId));
    
    tileBounds = new Rect[level.resourceIds.length];
    tileKinds  = new byte[level.resourceIds.length];
    
    AnimationControl tile;
    
    // The loop index is a byte because it is stored into the byte arrays portalIndices and
    // bonusIndices.
    for (byte i=0; i < level.resourceIds.length; i++) {
      
      tile = level.getEntry(0,i);
      
      if (tile!=null && tile.type == 0) {

        if ((level.resourceIds[i] == 0x2bb || level.resourceIds[i] == 0x2bc || level.resourceIds[i] == 0x2bd || level.resourceIds[i] == 0x2be)) {
          tileBounds[i] = new Rect(tile.getBounds());
          tileKinds[i] = KILL_TILE;   
        } else if ((level.resourceIds[i] == 0x2bf || level.resourceIds[i] == 0x2c0 || level.resourceIds[i] == 0x2c1 || level.resourceIds[i] == 0x2c2)) {
          
          tileBounds[i] = new Rect(tile.getBounds());
          tileKinds[i] = WIN_TILE;
          
          // determine the direction we're supposed to come from
          switch (level.resourceIds[i]) {
            case 0x2bf:
              targetDirection = 1;
              break;
            case 0x2c0:
              targetDirection = 2;
              break;
            case 0x2c1:
              targetDirection = 3;
              break;
            case 0x2c2:
              targetDirection = 0;
              break;
          }
          
        } else if (level.resourceIds[i] == 0x2f0) {
          
          tileBounds[i] = new Rect(tile.getBounds());
          tileKinds[i] = SPOOF_TILE;
          
          // store this index in the next available spoof tile slot
          portalIndices[portalCursor] = i;
          
          animSprites[portalCursor++] = level.getEntry(0,i);
          
        } else if (level.resourceIds[i] == 0x2c6) {
          
          tileBounds[i] = new Rect(tile.getBounds());
          tileKinds[i] = POWER_TILE;
          
        } else if (level.resourceIds[i] == 0x2ef) {
          
          tileBounds[i] = new Rect(tile.getBounds());
          tileKinds[i] = BONUS_TILE;
          
          bonusIndices[bonusCursor++] = i;
          
        } else if (level.resourceIds[i] >= 0x2c8 && level.resourceIds[i] <= 0x2ee) {
          
          setPosition(offsetX + tile.getX(), offsetY + tile.getY());
          tile.setReversed(false);
          
        }
      }
      
      if (tileBounds[i] != null) {
        // Bounds are kept in the same offset space as the player so collision tests compare like
        // with like.
        tileBounds[i].translate(offsetX,offsetY);
      }
    }

    PageView zone = new PageView(level, Util.lastTouchPoint);
    zone.beginPaging(0,1,4);
    
    // Index 0 doubles as "empty slot", so these checks and setBonusVisible() stop at a zero; a
    // tile stored at level index 0 would count as none.
    if (bonusIndices[0] > 0) {
      powerTimer = new GameTimer(1000,true);
      powerTimer.events.addListener(this);
      powerTimer.restart();
     }

    if (portalIndices[0] > 0) {
      animTimer = new GameTimer(100,true);
      animTimer.events.addListener(this);
      animTimer.restart();
    }

    addChild(zone);

  }
  
  public final void drawContent() {
    // direction/2 maps 0,1 to the vertical frame row and 2,3 to the horizontal one.
    final Sprite frame = (Sprite)CharTable.getObject(moveFrameIds[direction/2][frameIndex]);
    GraphicsUtil.drawSprite(frame,player.x, player.y);
  }

  /**
   * Event listener - we either receive key events or timer ticks.
   * @param evt
   */
  public final void onEvent(Event evt) {
    
    if (evt.owner == Stage.pressKeys) {
      
      // Key presses only matter before the first move; once moving, the direction cannot be
      // changed by keys.
      if (!started) {
        // device key codes
        switch (evt.intValue) {
          case -4:
            direction = 2;
            break;
          case -3:
            direction = 3;
            break;
         case -2:
            direction = 0;
            break;
          case -1:
            direction = 1;
            break;
            default:
              return;
        }
        
        started = true;
        
        Engine.addListener(this);

        // Persist the chosen direction and the started flag so a restored level resumes moving.
        DeviceConfig.mazeProgress[2] = direction;
        DeviceConfig.mazeProgress[3] = 1;
        return;
      }
    } else {
      
      if (pickupTimer != null && evt.owner == pickupTimer.events) {

        // The pickup plays frames from 0x2c3 (set in setPendingTile) up to 0x2c4, one per timer
        // tick, before the tile is removed.
        if ( nextSpriteId < 0x2c5) {
          
          final Sprite frame = (Sprite)(CharTable.getObject(nextSpriteId++));
          
          final AnimationControl anim = level.getEntry(0,pendingTile);
          anim.setFrame(frame);
          
          // Re-center the new frame on the tile: shift back by half the size difference, and undo
          // the offset that was added to tileBounds.
          anim.setY(-offsetY + tileBounds[pendingTile].y - ((anim.getHeight()- tileBounds[pendingTile].height) >> 1 ));
          anim.setX(-offsetX + tileBounds[pendingTile].x - ((anim.getWidth()- tileBounds[pendingTile].width) >> 1 ));
          
        } else {

          level.getEntry(0,pendingTile).setReversed(false);

          tileBounds[pendingTile] = null;
          
          pickupTimer.stop();
          pickupTimer = null;
          
          DeviceConfig.mazeProgress[3] = 0;
          
          // Record the consumed tile so a restore removes it too.
          DeviceConfig.mazeProgress[++returnSlot] = pendingTile;

        }

        repaint();
        return;
      }

      if ( powerTimer!= null && evt.owner == powerTimer.events) {
        // toggle the bonus tiles
        blinking = !blinking;
        setBonusVisible(blinking);
        repaint();
        return;
      }
      
      if (animTimer != null && evt.owner == animTimer.events) {
        
        // animStep runs 0..length inclusive, so the modulo below keeps the frame index in range;
        // sprite 0 runs at half speed of sprite 1.
        if (++animStep > animFrameIds.length) {
          animStep=0;
        }
        this.animSprites[0].setFrame(CharTable.getSprite(animFrameIds[((animStep + animFrameIds.length) >> 1)%animFrameIds.length]));
        this.animSprites[1].setFrame(CharTable.getSprite(animFrameIds[(animStep)%animFrameIds.length]));
        
        repaint();
      }
      
    }

  }

  public final void onTick(int ms) {
    // compute adequate step based on the provided number of milliseconds
    // we ensure that the game runs at the same speed on all devices.
    moveStep = (15 * ms / 100);
    
    // this is where we store the dimensions of our area before we
    // started moving - we need to notify our parent of the change
    // OPT: store these two instances as members to save on gc
    previousPos = new Rect(player);

    // try moving as far as we can
    started = tryMove(direction,moveStep);
    DeviceConfig.mazeProgress[3] = (started ? 1 : 0);
    DeviceConfig.mazeProgress[0] = player.x;
    DeviceConfig.mazeProgress[1] = player.y;
    
    if (started) {
      switch (direction) {
        case 0:
          player.translate(0, moveStep);
          break;
          case 1:
            player.translate(0, -moveStep);
            break;
            case 2:
              player.translate(moveStep, 0);
              break;
              case 3:
                player.translate(-moveStep, 0);
                break;
      }
      // Even directions step the frame forward, odd ones backward; adding the row length before
      // subtracting keeps the value from going negative, e.g. length 19, frame 2, step 7 gives
      // (19+2-7)%19 = 14.
      frameIndex = (byte)(((direction % 2 == 0) ? frameIndex + moveStep : moveFrameIds[direction/2].length + frameIndex - moveStep) % moveFrameIds[direction/2].length);
      // prevent sign overflow
      frameIndex = (byte)Util.absolute(frameIndex);
    } else {
      Engine.removeListener(this);
    }

    previousPos.union(player);
    repaintRect(previousPos);
    
  }


  private final void setPosition(final int x, final int y) {
    player.x = x;
    player.y = y;
  }
  
  private final boolean repaintRegion(final Rect localPlayer) {

    // Inside the playfield means no death; only a player fully outside the screen extents dies.
    if (localPlayer.y+localPlayer.height >= 0 && localPlayer.y <= Util.touchPoint.height &&
        localPlayer.x+localPlayer.width >= 0 && localPlayer.x <= Util.touchPoint.width) {
      return false;
    }

    System.out.println("You're DEAD! top:" + localPlayer.y + " left:" + localPlayer.x);
    this.repaint();

    started = false;
    // The death payload carries a copy of the player bounds and the direction of travel.
    deathEvent.event.data = new Object[] { new Rect(this.player),new Integer(this.direction)};
    deathEvent.pushEvent();

    return true;

  }

  private final boolean tryMove(int direction, int moveStep) {

    final Rect localPlayer = player;

    // first of all: make sure we're inside the playfield!
    if (repaintRegion(localPlayer)) {
      return false;
    }

    //If we make it here, it means we're still OK
    for (int tile = 0; tile < tileBounds.length; tile++) {
      // computeOffset leaves the gap to a tile in deltaX/deltaY, non-zero only if this step would
      // hit it; the player is then moved flush against it.
      computeOffset(player, tileBounds[tile], direction, moveStep);
      if (deltaX != 0 || deltaY != 0) {
        switch (tileKinds[tile]) {
          case KILL_TILE:
            localPlayer.translate(deltaX, deltaY);

            return false;
          case WIN_TILE:
            // Touching the win tile from any other direction acts like a wall.
            if ( targetDirection == this.direction) {
              System.out.println("you win!");
              
              // OPT: align playpos to targetTile;
              // this will avoid problems when it comes to identifying
              // ouselves with our shadow!
              localPlayer.centerOn(tileBounds[tile]);
              
              this.repaint();
              // tell the world we've won!
              winEvent.pushEvent();
              // prevent getting more events
              Stage.pressKeys.removeListener(this);
            }
            localPlayer.translate(deltaX, deltaY);
            return false;
          case POWER_TILE:

            // Only one pickup animation at a time; a second power tile hit while one runs just
            // blocks.
            if ((pickupTimer == null) || !pickupTimer.active) {
              // get outta there
              localPlayer.translate(deltaX, deltaY);
              setPendingTile((byte)tile);
              
              pickupTimer = new GameTimer(100, true);
              pickupTimer.events.addListener(this);
              pickupTimer.restart();
            }
          return false;
          case SPOOF_TILE:
            System.out.println("spooooof!");

            // Portals come in pairs: the player is placed just past the other portal in the
            // direction of travel, and aligned on the cross axis.
            if ((this.direction == 1) || (this.direction == 0) ) {
              player.centerHorizontally(tileBounds[(tile == portalIndices[0] ? portalIndices[1] : portalIndices[0])],false);
            } else {
              player.centerVertically(tileBounds[(tile == portalIndices[0] ? portalIndices[1] : portalIndices[0])],false);
            }

            switch (this.direction) {
              case 0:
                player.y = tileBounds[(tile == portalIndices[0] ? portalIndices[1] : portalIndices[0])].y + tileBounds[(tile == portalIndices[0] ? portalIndices[1] : portalIndices[0])].height;
                break;
              case 1:
                player.y = tileBounds[(tile == portalIndices[0] ? portalIndices[1] : portalIndices[0])].y - player.height;
                break;
              case 2:
                player.x = tileBounds[(tile == portalIndices[0] ? portalIndices[1] : portalIndices[0])].x + tileBounds[(tile == portalIndices[0] ? portalIndices[1] : portalIndices[0])].width;
                break;
              case 3:
                player.x = tileBounds[(tile == portalIndices[0] ? portalIndices[1] : portalIndices[0])].x - player.width;
                break;


            }

            // avoid getting caught in a loop!!

            return true;
          case BONUS_TILE:
            if (level.getEntry(0,tile).isNearStart()) {
              // collected
              // leave it there to cause collision
              
              localPlayer.translate(deltaX, deltaY);
              // get outta there
              return false;
            }
            
            // Passing through a blinking bonus tile freezes the blink until no tile is in the way.
            if (powerTimer.active) powerTimer.pause();
            return true;
            
        }
      }
      if (powerTimer != null && !powerTimer.active)
        powerTimer.resume();
    }

    return true;
    
  }
  
  private final void setPendingTile(final byte tile) {
    pendingTile = tile;
    nextSpriteId = 0x2c3;
  }

  /**
   * computes the distance between Rect 'a' and Rect 'b'
   * in the direction specified in the 'direction' parameter,
   * or zero if moving 'a' by 'offset' does not hit 'b'.
   * moostly optimized for invocation speed,
   * as it gets called very often.
   */
  public final void computeOffset(Rect a, Rect b, int direction, int offset) {

    deltaX = 0;
    deltaY = 0;
    final Rect clone = new Rect(a);

    // deltas are cleared first so a removed (null) tile always reports no hit.
    if (b == null) return;
    
    switch (direction) {
      case 0:
        clone.translate(0, offset);
        deltaY =  b.y - a.bottom();
      break;
      case 1:
        clone.translate(0, -offset);
        deltaY = b.bottom() - a.y;
      break;
      case 2:
        clone.translate(offset, 0);
        deltaX = b.x - a.right();
      break;
      case 3:
        clone.translate(-offset, 0);
        deltaX =  b.right() - a.x;
      break;
    }

    // The gap counts only if the moved rectangle would overlap b; otherwise this tile is not in
    // the way.
    if (!clone.intersects(b)) {
      deltaX =0 ;
      deltaY = 0;
    }

  }

  /**
   * shows/hides the bonus cells;
   */
  private final void setBonusVisible(final boolean visible) {
    for (int i=0; i<bonusIndices.length; i++) {
      if (bonusIndices[i] == 0) return;
      level.getEntry(0,bonusIndices[i]).setReversed(visible);
    }
  }
  
  public final void detach() {
    
    super.detach();
    
    started = false;
    
    if (powerTimer != null) {
      powerTimer.stop();
      powerTimer = null;
    }

    if (pickupTimer != null) {
      pickupTimer.stop();
      pickupTimer = null;
    }
    
    if (animTimer != null) {
      animTimer.stop();
      animTimer = null;
    }
    
    // Stop every timer and listener first so nothing touches the level after its resources are
    // released.
    CharTable.release(levelIndex);

    Stage.pressKeys.removeListener(this);
    Engine.removeListener(this);
    
  }

  
}
