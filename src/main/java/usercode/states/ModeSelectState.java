/*
 * Shows a full-screen background and a scrolling text panel, flanked by two sprites placed
 * relative to the panel. The panel's text is picked by the static mode. Callers set the mode and
 * switch here in one step through enterMode, and onEnter then reads it. Key presses are heard only
 * between onEnter and onLeave. Key -7 calls MainMenuState.setMode with 1 or 0, depending on
 * AMAMIDlet.resourcesValid.
 */
package usercode.states;

import com.garsazo.engine.AMAMIDlet;
import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.Sprite;
import com.garsazo.sapi.Icon;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;
import com.garsazo.utils.Util;
import usercode.controls.ScrollPanel;

public final class ModeSelectState extends BaseState {
    public static byte modeZero = 0;
    public static byte modeOne = 1;
    /**
     * Read by onEnter: modeZero selects text 1136 and modeOne selects text 1134, each plus the
     * textOffset.
     */
    public static byte mode;
    private ScrollPanel messageControl;
    public static int nextStateId = StateManager.register(factory());

    public static final StateBuilder factory() {
        return new StateBuilder() {
            public final BaseState build() {
                return new ModeSelectState();
            }
        };
    }

    protected final void onPreCreate() {
        this.stateId = 1902;
    }

    public final void onEnter() {
        this.exitKey = 23;
        Icon background = new Icon(Util.touchPoint, (Sprite) CharTable.getObject(696));
        this.view.addChild(background);

        if (mode == modeZero) {
            this.messageControl = new ScrollPanel(Util.lastTouchPoint, CharTable.getStorage(1136 + LevelMapState.textOffset));
        } else if (mode == modeOne) {
            this.messageControl = new ScrollPanel(Util.lastTouchPoint, CharTable.getStorage(1134 + LevelMapState.textOffset));
        }

        // The two side icons below are positioned from messageControl.bounds, so the panel must be
        // built before them.
        this.view.addChild(this.messageControl);
        this.messageControl.addFlags(3);
        Sprite leftSprite = CharTable.getSprite(561);
        // The left sprite starts left of the panel's x by its width minus sprite 539's width plus
        // 10. So a 30-wide sprite beside a 20-wide 539 sits 20 left of the panel. Its top is
        // sprite 539's height plus 20 above the panel's bottom.
        Rect leftRect = new Rect(this.messageControl.bounds.x - (leftSprite.width - CharTable.getSprite(539).width + 10), this.messageControl.bounds.bottom() - CharTable.getSprite(539).height - 20, leftSprite.width, leftSprite.height);
        Sprite rightSprite = CharTable.getSprite(563);
        // The right sprite starts sprite 539's width inside the panel's right edge. It is raised
        // above the panel's top by how much taller it is than sprite 539.
        Rect rightRect = new Rect(this.messageControl.bounds.right() - CharTable.getSprite(539).width, this.messageControl.bounds.y - (rightSprite.height - CharTable.getSprite(539).height), rightSprite.width, rightSprite.height);
        Icon leftIcon = new Icon(leftRect, leftSprite);
        Icon rightIcon = new Icon(rightRect, rightSprite);
        this.view.addChild(leftIcon);
        this.view.addChild(rightIcon);
        Stage.pressKeys.addListener(this);
        this.overlay.setTextIds(-1, 1098 + LevelMapState.textOffset);
    }

    public final void onLeave() {
        Stage.pressKeys.removeListener(this);
    }

    public final void onEvent(Event event) {
        if (event.owner == Stage.pressKeys) {
            switch (event.intValue) {
                case -7:
                    MainMenuState.setMode(AMAMIDlet.resourcesValid ? (byte) 1 : (byte) 0);
                    break;
            }
        }
    }

    /**
     * The static mode is set before navigating, so the new state's onEnter sees it.
     */
    public static final void enterMode(byte mode) {
        ModeSelectState.mode = mode;
        StateManager.goTo(nextStateId, true);
    }
}
