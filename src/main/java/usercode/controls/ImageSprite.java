/*
 * Shows one sprite, fetched from CharTable by resource id, and draws it at the node's origin;
 * setImage swaps the sprite for later draws.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Rect;
import com.garsazo.lcdui.GraphicsUtil;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.ViewNode;

final class ImageSprite
  extends ViewNode {
  Sprite image;

  public ImageSprite(Rect bounds, int resourceId) {
    super(bounds);
    image = (Sprite) CharTable.getObject(resourceId);
  }

  public final void setImage(int resourceId) {
    image = (Sprite) CharTable.getObject(resourceId);
  }

  public final void drawContent() {
    GraphicsUtil.drawSprite(image, 0, 0);
  }
}
