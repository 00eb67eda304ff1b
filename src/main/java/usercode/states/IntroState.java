package usercode.states;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Event;
import com.garsazo.engine.Rect;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.sapi.PageView;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;
import com.garsazo.utils.Util;

/**
 * Plays the intro pages of animation 1805 once, each for the time its frame flags give, then goes
 * on to the state set by setNextState.
 */
public final class IntroState extends BaseState {
    public static int stateId4 = StateManager.register(stateFactory());
    /**
     * Static and set by setNextState, which must run before this state is entered.
     */
    private static int nextStateId;
    private PageView pages;

    public static final StateBuilder stateFactory() {
        return new StateBuilder() {
            public final BaseState build() {
                return new IntroState();
            }
        };
    }

    protected final void onPreCreate() {
        stateId = 1905;
    }

    public final void onEnter() {
        exitKey = 23;
        AnimationData intro = (AnimationData) CharTable.getObject(1805);
        Rect rect = intro.getEntry(0, 0).getBounds();
        // Centre the pages on the screen
        rect.translate(-(rect.width - Util.screenWidth >> 1), -(rect.height - Util.screenHeight >> 1));
        pages = new PageView(intro, rect);
        view.addChild(pages);
        pages.setFlag(3, true);
        // The finish event is the only thing that leaves this state.
        pages.finishedTask.addListener(this);
        // Forward, stopping at the last page
        pages.startPaging(0, 1, 4, false);
    }

    public final void onEvent(Event event) {
        if (event.owner == pages.finishedTask) {
            StateManager.goTo(nextStateId, true);
        }
    }

    public static final void setNextState(int stateId) {
        // Stored before the switch, so the finish event finds the target.
        nextStateId = stateId;
        StateManager.goTo(IntroState.stateId4, true);
    }
}
