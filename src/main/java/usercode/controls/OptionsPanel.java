package usercode.controls;

import com.garsazo.engine.Rect;
import com.garsazo.sapi.ViewNode;
import com.garsazo.utils.TextBuffer;

/**
 * Help text in a ScrollPanel that is shown while expanded and hidden while collapsed. It starts
 * collapsed.
 */
public final class OptionsPanel extends ViewNode {
    public boolean expanded;
    private ScrollPanel panel;

    public OptionsPanel(Rect area, TextBuffer text) {
        super(area);
        // The scroll panel covers the whole area from this node's own origin.
        this.panel = new ScrollPanel(new Rect(0, 0, area.width, area.height), text);
        this.addChild(this.panel);
        // Hidden from the start to match expanded, which starts false.
        this.visible = false;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        this.setVisible(expanded);
    }
}
