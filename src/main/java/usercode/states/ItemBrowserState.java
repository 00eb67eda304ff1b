/*
 * Shows one image at a time from the static AMAMIDlet.images list. The image sits over a centred
 * background frame, with a left and a right arrow icon at mid-height. onEnter builds the view and
 * subscribes to key presses, and onLeave unsubscribes, so the two must pair. Keys -3 and -4 step
 * AMAMIDlet.imageIndex down or up with wrap-around and show the new image. Keys -5 and -6, when
 * resourcesValid is set, hand that index's URL to the platform and then destroy the app. Key -7
 * goes to backStateId. Because the index is static, the chosen item persists between visits.
 */
package usercode.states;

import com.garsazo.engine.AMAMIDlet;
import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.AlphaImage;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.sapi.Icon;
import com.garsazo.sapi.PageView;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;
import com.garsazo.utils.Util;

import javax.microedition.midlet.MIDlet;

public final class ItemBrowserState extends BaseState {
    public static int stateId18 = StateManager.register(factory());
    /**
     * Read from MainMenuState.stateId8 once, at this class's initialisation.
     */
    private static int backStateId = MainMenuState.stateId8;
    Icon leftSprite;
    Icon rightSprite;
    Icon imageSprite;

    public static final StateBuilder factory() {
        return new StateBuilder() {
            public final BaseState build() {
                return new ItemBrowserState();
            }
        };
    }

    protected final void onPreCreate() {
        this.stateId = 1901;
    }

    public final void onEnter() {
        this.exitKey = 23;
        AnimationData animation = (AnimationData) CharTable.getObject(1809);
        // The frame's size comes from entry (0,0) of the animation. The shift below is half the
        // size difference (shift binds looser than minus), so a 300-wide frame on a 240-wide
        // screen moves by -30 and spans -30 to 270.
        Rect rect = animation.getEntry(0, 0).getBounds();
        // Centre the background frame on the screen
        rect.translate(-(rect.width - Util.screenWidth >> 1), -(rect.height - Util.screenHeight >> 1));
        PageView page = new PageView(animation, rect);
        this.view.addChild(page);
        page.setFlag(7, true);
        Rect arrowLeft = new Rect(0, 0, CharTable.getSprite(526).width, CharTable.getSprite(526).height);
        this.leftSprite = new Icon(arrowLeft, CharTable.getSprite(526));
        // The left arrow sits at x 0 with its top edge, not its centre, at half the screen height.
        this.leftSprite.bounds.translate(0, Util.screenHeight / 2);
        this.view.addChild(this.leftSprite);
        this.leftSprite.setFlag(4, true);
        Rect arrowRight = new Rect(0, 0, CharTable.getSprite(527).width, CharTable.getSprite(527).height);
        this.rightSprite = new Icon(arrowRight, CharTable.getSprite(527));
        // The right arrow's right edge lines up with the width of the Util.touchPoint rectangle.
        this.rightSprite.bounds.translate(Util.touchPoint.width - this.rightSprite.bounds.width, Util.screenHeight / 2);
        this.view.addChild(this.rightSprite);
        this.rightSprite.setFlag(8, true);
        AlphaImage image = (AlphaImage) AMAMIDlet.images.elementAt(AMAMIDlet.imageIndex);
        // The image is centred in the Util.touchPoint area, so a 100-wide image in a 240-wide area
        // starts at x 70.
        Rect imageBounds = new Rect((Util.touchPoint.width - image.width) / 2, (Util.touchPoint.height - image.height) / 2, image.width, image.height);
        this.imageSprite = new Icon(imageBounds, image);
        this.view.addChild(this.imageSprite);
        this.imageSprite.setFlag(3, true);
        setOverlayPosition(1114 + LevelMapState.textOffset, 1098 + LevelMapState.textOffset);
        Stage.pressKeys.addListener(this);
    }

    public final void onLeave() {
        Stage.pressKeys.removeListener(this);
    }

    public final void onEvent(Event event) {
        if (event.owner == Stage.pressKeys) {
            switch (event.intValue) {
                case -7:
                    StateManager.goTo(backStateId, true);
                    return;

                case -6:
                case -5:
                    // Open the link of the shown item, then quit
                    if (AMAMIDlet.resourcesValid) {
                        // Any exception from platformRequest is only printed, and the app is
                        // destroyed either way.
                        try {
                            ((MIDlet) AMAMIDlet.instance).platformRequest(AMAMIDlet.urls.elementAt(AMAMIDlet.imageIndex).toString());
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        AMAMIDlet.instance.destroyApp(true);
                        return;
                    }
                    // When resourcesValid is false, these keys do nothing.
                    break;

                case -4:
                    AMAMIDlet.imageIndex++;

                    // Past the last index the index wraps to 0. The limit comes from
                    // imagePaths.size(), so elementAt below needs images to hold at least that
                    // many entries.
                    if (AMAMIDlet.imageIndex > AMAMIDlet.imagePaths.size() - 1) {
                        AMAMIDlet.imageIndex = 0;
                    }

                    AlphaImage nextImg = (AlphaImage) AMAMIDlet.images.elementAt(AMAMIDlet.imageIndex);
                    Rect nextRect = new Rect((Util.touchPoint.width - nextImg.width) / 2, (Util.touchPoint.height - nextImg.height) / 2, nextImg.width, nextImg.height);
                    // The one image Icon is reused with new bounds and bitmap. It is then redrawn
                    // and the stage is repainted before returning.
                    Icon nextSprite = this.imageSprite;
                    nextSprite.bounds = nextRect;
                    nextSprite.bitmap = nextImg;
                    this.imageSprite.drawContent();
                    Stage.updateEngine();
                    Stage.repaintAndWait();
                    return;

                case -3:
                    AMAMIDlet.imageIndex--;

                    // Below 0 the index wraps to the last one, so with 4 paths -1 becomes 3.
                    if (AMAMIDlet.imageIndex < 0) {
                        AMAMIDlet.imageIndex = AMAMIDlet.imagePaths.size() - 1;
                    }

                    AlphaImage prevImg = (AlphaImage) AMAMIDlet.images.elementAt(AMAMIDlet.imageIndex);
                    Rect prevRect = new Rect((Util.touchPoint.width - prevImg.width) / 2, (Util.touchPoint.height - prevImg.height) / 2, prevImg.width, prevImg.height);
                    Icon prevSprite = this.imageSprite;
                    prevSprite.bounds = prevRect;
                    prevSprite.bitmap = prevImg;
                    this.imageSprite.drawContent();
                    Stage.updateEngine();
                    Stage.repaintAndWait();
                    return;
            }
        }
    }
}
