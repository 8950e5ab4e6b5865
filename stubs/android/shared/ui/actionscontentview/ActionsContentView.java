/*
 * Stand-in for the side-panel view of the ActionsContentView library, which no registry serves.
 * It is not that library: a horizontal LinearLayout whose first child is the actions (menu) panel
 * and whose second child is the content. showActions() shows the panel beside the content,
 * showContent() hides it again; there is no sliding or dragging.
 */
package shared.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ActionsContentView extends LinearLayout {

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showActions() {
        getChildAt(0).setVisibility(View.VISIBLE);
    }

    public void showContent() {
        getChildAt(0).setVisibility(View.GONE);
    }

    public boolean isActionsShown() {
        return getChildAt(0).getVisibility() == View.VISIBLE;
    }
}
