package usercode.states;

import com.garsazo.engine.AMAMIDlet;
import com.garsazo.states.BaseState;
import com.garsazo.states.StateBuilder;
import com.garsazo.states.StateManager;

import usercode.DeviceConfig;

/**
 * Entry state: makes the settings' arrays, loads the saved record if there is one, then opens the
 * main menu.
 */
public final class LoadingState extends BaseState {
    public static int stateId3 = StateManager.register(stateFactory());

    public static final StateBuilder stateFactory() {
        return new StateBuilder() {
            public final BaseState build() {
                return new LoadingState();
            }
        };
    }

    protected final void onPreCreate() {
        stateId = 1904;
    }

    public final void onEnter() {
        exitKey = 23;
        // The arrays must exist before load fills them.
        DeviceConfig.init();
        // A loaded record lets the first game opened restore its saved state once, if that game was
        // played before the record was saved.
        DeviceConfig.isLoaded = DeviceConfig.load();
        // isLoaded is set before the menu opens; BoardState reads and clears it on entry.
        MainMenuState.setMode(AMAMIDlet.resourcesValid ? (byte) 1 : (byte) 0);
    }
}
