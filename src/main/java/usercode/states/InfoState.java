/*
 * Shows a background sprite and one line of text with overlay commands. Key -7 goes back to
 * returnState, while -6 and -5 first call DeviceConfig.reset(true) and then go back.
 * setReturnState records which state opened this one and then switches here, so the return target
 * is set before onEnter runs.
 */
package usercode.states;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Rect;
import com.garsazo.engine.Stage;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.sapi.Icon;
import com.garsazo.sapi.TextBox;
import com.garsazo.sapi.ViewNode;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;

import usercode.DeviceConfig;

//#GeneratedCode:StateTemplate_begin
public final class InfoState
    extends BaseState
{
    /**
     * Registered at class load; setReturnState uses this id to open the screen.
     */
    public static int stateId10 = StateManager.register(createFactory());

    public static final StateBuilder createFactory()
    {
        return new StateBuilder()
        {
            public final BaseState build()
            {
                return new InfoState();
            }
        };
    }

//#GeneratedCode:StateTemplate_end

    private static int returnState = MainMenuState.stateId8;

    //#GeneratedCode:IncludeControls_begin
    TextBox message;

    //#GeneratedCode:IncludeControls_end

    protected final void onPreCreate()
    {
        stateId = 1900;
    }

    public final void onEnter()
    {
        exitKey = 23;

        {
            //#GeneratedCode:LoadSprite_begin

            ViewNode spriteView_1 = new Icon(Util.touchPoint, CharTable.getSprite(568));
            view.addChild(spriteView_1);
            spriteView_1.setFlag(60, true);

            //#GeneratedCode:LoadSprite_end
        }

        {
            //#GeneratedCode:CreateTextBox_begin


            BitmapFont fontRef_1 = (BitmapFont)CharTable.getObject(1073);
            TextBuffer buf_msg = new TextBuffer(CharTable.getStorage(1092 + LevelMapState.textOffset));
            // The box is exactly as wide as the text in this font and one font line high.
            message = new TextBox(new Rect(0, 0, fontRef_1.stringWidth(buf_msg), fontRef_1.height), buf_msg, fontRef_1, 18);
            view.addChild(message);
            message.setFlag(3, true);


            //#GeneratedCode:CreateTextBox_end

        }

        overlay.setFontId(1075);
        overlay.setTextColor(-1);
        setOverlayPosition(1114 + LevelMapState.textOffset, 1104 + LevelMapState.textOffset);

        Stage.pressKeys.addListener(this);
    }

    public final void onEvent(Event e)
    {
        if (e.owner == Stage.pressKeys){
            switch(e.intValue) {
                case -7:{
                    // Go back to the return state
                    StateManager.goTo(returnState, true);
                }break;
				case -6:
                case -5: {
                    // Reset the saved data, then go back to the return state
                		DeviceConfig.reset(true);
                		StateManager.goTo(returnState, true);
                }
                break;
            }
        }
    }

    public static final void setReturnState(int returnStateId)
    {
        // Stored before goTo so a key press on the new screen returns to the caller; it keeps its
        // value until the next call and starts as the main menu.
        returnState = returnStateId;
        StateManager.goTo(InfoState.stateId10, true);
    }
}
