/*
 * Banner sized to a single line of title text picked by DeviceConfig.profileIndex. setTitle builds
 * a TextBox in font 1074 and replaces the banner's bounds with its area, so the zero Rect given in
 * the constructor is replaced at once.
 */
package usercode.controls;

import com.garsazo.engine.CharTable;
import com.garsazo.engine.Rect;
import com.garsazo.lcdui.BitmapFont;
import com.garsazo.sapi.TextBox;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.TextBuffer;
import usercode.DeviceConfig;
import usercode.states.LevelMapState;

public final class TitleBanner extends ViewNode {
    TextBox titleText;

    public TitleBanner(int first, int second) {
        super(new Rect(0, 0, 0, 0));
        this.setTitle(first, second);
    }

    public final void setTitle(int first, int second) {
        TextBuffer title = null;
        // Profiles 0 to 3 pick storage ids 1184, 1186, 1188 and 1190 plus textOffset; any other
        // index gives empty text.
        switch (DeviceConfig.profileIndex) {
            case 0: {
                title = CharTable.getStorage(1184 + LevelMapState.textOffset);
                break;
            }
            case 1: {
                title = CharTable.getStorage(1186 + LevelMapState.textOffset);
                break;
            }
            case 2: {
                title = CharTable.getStorage(1188 + LevelMapState.textOffset);
                break;
            }
            case 3: {
                title = CharTable.getStorage(1190 + LevelMapState.textOffset);
                break;
            }
            default: {
                title = new TextBuffer("");
                break;
            }
        }

        BitmapFont font = (BitmapFont) CharTable.getObject(1074);
        // The area exactly fits the text: its rendered width by one font height, placed at 0, 0.
        Rect area = new Rect(0, 0, font.stringWidth(title), font.height);
        // Detaches the previous text box, so repeated calls do not stack titles.
        if (this.titleText != null) {
            this.titleText.detach();
        }

        this.titleText = new TextBox(area, title, font, 18);
        // The banner's own bounds become the text area.
        this.bounds = area;
        this.addChild(this.titleText);
        this.titleText.setFlag(17, true);
        this.setFlag(17, true);
    }
}
