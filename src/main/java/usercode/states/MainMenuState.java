/*
 * Shows a menu whose buttons are the text ids in buttonRows[mode]. setMode stores a mode and
 * re-enters this state, so onEnter rebuilds the ItemListView for that row; modes 2 and 3 are
 * sub-menus that key -7 leaves for mode 0 or 1, chosen by AMAMIDlet.resourcesValid. A menu command
 * maps selectedIndex back to its text id in the same row and then changes mode, opens another
 * state, or saves and quits. BoardState and PuzzleState return here through setMode.
 */
package usercode.states;

import com.garsazo.engine.AMAMIDlet;
import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.media.SoundPlayer;
import com.garsazo.sapi.PageView;
import com.garsazo.sapi.ViewNode;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;
import com.garsazo.utils.Util;

import usercode.DeviceConfig;
import usercode.controls.ItemListView;
import usercode.controls.TitleBanner;

//#GeneratedCode:StateTemplate_begin
public final class MainMenuState
    extends BaseState
{
    public static int stateId8 = StateManager.register(createFactory());

    public static final StateBuilder createFactory()
    {
        return new StateBuilder()
        {
            public final BaseState build()
            {
                return new MainMenuState();
            }
        };
    }

//#GeneratedCode:StateTemplate_end

    // Which buttons appear in each menu mode
    private final int[][] buttonRows = {
        { 1160 + LevelMapState.textOffset, 1162 + LevelMapState.textOffset, 1166 + LevelMapState.textOffset, 1164 + LevelMapState.textOffset, 1168 + LevelMapState.textOffset },
        { 1160 + LevelMapState.textOffset, 1170 + LevelMapState.textOffset, 1162 + LevelMapState.textOffset, 1166 + LevelMapState.textOffset, 1164 + LevelMapState.textOffset, 1168 + LevelMapState.textOffset },
        { 1120 + LevelMapState.textOffset, 1146 + LevelMapState.textOffset, 1142 + LevelMapState.textOffset, 1144 + LevelMapState.textOffset, 1148 + LevelMapState.textOffset, 1150 + LevelMapState.textOffset, 1152 + LevelMapState.textOffset },
        { 1172 + LevelMapState.textOffset, 1174 + LevelMapState.textOffset },
    };

    /**
     * Static, so it outlives each rebuilt instance; it must be 0 to 3 to index buttonRows, and 2
     * is the value BoardState and PuzzleState set when returning.
     */
    public static byte mode = 0;

    //#GeneratedCode:IncludeControls_begin
    ItemListView menu;

    TitleBanner hud;

    //#GeneratedCode:IncludeControls_end

    protected final void onPreCreate()
    {
        stateId = 1900;
    }

    public final void onEnter()
    {
        exitKey = 23;

        //#GeneratedCode:LoadImage_begin

        AnimationData imgAnim_1 = ((AnimationData)CharTable.getObject(1835));

        Rect imgRect_1 = imgAnim_1.getEntry(0, 0).getBounds();
        // Centers the background as BoardState does: half the size difference is taken off each
        // axis, so a larger image overhangs the screen equally on both sides.
        int imgCX_1 = (imgRect_1.width - Util.screenWidth) >> 1;
        int imgCY_1 = (imgRect_1.height - Util.screenHeight) >> 1;
        imgRect_1.translate(-imgCX_1, -imgCY_1);

        ViewNode imgView_1 = new PageView(imgAnim_1, imgRect_1);
        view.addChild(imgView_1);
        imgView_1.setFlag(3, true);

        //#GeneratedCode:LoadImage_end

        menu = new ItemListView(imgAnim_1.getEntry(0, 3).getBounds(), buttonRows[mode]);
            // The menu sits in the bounds of entry 3 of the background animation and lists the
            // current mode's row.
            view.addChild(menu);
            menu.setFlag(3, true);
        // Commands from the list reach onEvent through commandTarget.
        menu.commandTarget.addListener(this);

        // Add command hints to the overlay layer
        overlay.setFontId(1075);
        overlay.setTextColor(-1);
        // Only the sub-menus get a right-hand command
        setOverlayPosition(1108 + LevelMapState.textOffset, mode != 2 && mode != 3 ? -1 : 1098 + LevelMapState.textOffset);

        Stage.pressKeys.addListener(this);

        hud = new TitleBanner(DeviceConfig.profileIndex, -1);
        view.addChild(hud);
            hud.setFlag(17, true);

        SoundPlayer.stopSound(1793, -1);
    }

    public final void onEvent(Event e)
    {
        if (e.owner == Stage.pressKeys){
            switch(e.intValue) {
                case -7:{
                    // Key -7 acts only in the sub-menus; in modes 0 and 1 it falls out of the
                    // switch and nothing happens.
                    if(mode == 2 || mode == 3) {
                        // Back to the top-level menu
                        byte entryMode = AMAMIDlet.resourcesValid ? (byte) 1 : (byte) 0;
                        // resourcesValid picks the top row: mode 1, which adds the 1170 entry,
                        // when true, otherwise mode 0.
                        setMode(entryMode);
                        break;
                    }
                }
            }
        }else if (e.owner == menu.commandTarget) {
            // User selected an item from the menu list
            int btnId = buttonRows[mode][menu.selectedIndex];
            // Ids in buttonRows carry the same textOffset, so these comparisons match for any
            // offset. For example, in mode 0, index 2 yields 1166 + textOffset and opens
            // ModeSelectState with modeZero.
            if(btnId == 1160 + LevelMapState.textOffset) {
                setMode((byte) 2);
            } else if(btnId == 1162 + LevelMapState.textOffset) {
                setMode((byte) 3);
            } else if(btnId == 1166 + LevelMapState.textOffset) {
                ModeSelectState.enterMode(ModeSelectState.modeZero);
            } else if(btnId == 1164 + LevelMapState.textOffset) {
                ModeSelectState.enterMode(ModeSelectState.modeOne);
            } else if(btnId == 1168 + LevelMapState.textOffset) {
                // Save and quit
                    DeviceConfig.save();
                    // Saving comes first, so DeviceConfig is written before destroyApp(true) ends
                    // the app.
                    AMAMIDlet.instance.destroyApp(true);
            } else if(btnId == 1172 + LevelMapState.textOffset) {
                // IntroState and InfoState both get this menu as the state to go to next.
                IntroState.setNextState(MainMenuState.stateId8);
            } else if(btnId == 1174 + LevelMapState.textOffset) {
                InfoState.setReturnState(MainMenuState.stateId8);
            } else if(btnId == 1120 + LevelMapState.textOffset) {
                // Mode 2 entries open the game states directly.
                StateManager.goTo(LevelMapState.stateId17, true);
            } else if(btnId == 1142 + LevelMapState.textOffset) {
                StateManager.goTo(LevelState.stateId7, true);
            } else if(btnId == 1144 + LevelMapState.textOffset) {
                StateManager.goTo(PuzzleState.stateId12, true);
            } else if(btnId == 1146 + LevelMapState.textOffset) {
                StateManager.goTo(TimedLevelState.stateId19, true);
            } else if(btnId == 1148 + LevelMapState.textOffset) {
                StateManager.goTo(CountdownState.stateId16, true);
            } else if(btnId == 1150 + LevelMapState.textOffset) {
                StateManager.goTo(LevelStartState.stateId14, true);
            } else if(btnId == 1152 + LevelMapState.textOffset) {
                StateManager.goTo(BoardState.stateId11, true);
            } else if(btnId == 1170 + LevelMapState.textOffset) {
                StateManager.goTo(ItemBrowserState.stateId18, true);
            }
        }
    }

    public static final void setMode(byte newMode)
    {
        // The mode is stored before goTo, so the new instance's onEnter reads it when picking its
        // row.
        mode = newMode;
        StateManager.goTo(MainMenuState.stateId8, true);
    }
}
