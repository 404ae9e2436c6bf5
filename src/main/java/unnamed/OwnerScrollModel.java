/*
 * Scrollbar for an NScrollPane whose steps follow the viewport's current extent: a block step is
 * one full extent and a unit step is a tenth of it.
 */
package unnamed;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.component.scrollpane.NViewport;

/*
* ScrollBar implementation for ScrollPane that query owner container
* for correct viewport size at moment of calculation.
*/
class OwnerScrollModel extends NScrollbar
{
    private final NScrollPane owner;

    public OwnerScrollModel(NScrollPane owner, ApplicationContext ctx, int orientation)
    {
        super(ctx,orientation);
        this.owner = owner;
    }

    public int getBlockIncrement()
    {
        NViewport viewport = owner.getViewport();
        if (viewport != null)
            if (getOrientation() == 2)
                return viewport.getExtentSize().height;
            else
                return viewport.getExtentSize().width;
        else
            return super.getBlockIncrement();
    }

    public int getUnitIncrement()
    {
        NViewport viewport = owner.getViewport();
        if (viewport != null)
            if (getOrientation() == 2)
                return viewport.getExtentSize().height/10;
            else
                return viewport.getExtentSize().width/10;
        else
            return super.getUnitIncrement();
    }
}
