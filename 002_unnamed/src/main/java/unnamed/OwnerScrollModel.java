package unnamed;

import com.obnonor.client.ClientContext;

/*
* ScrollBar implementation for ScrollPane that query owner container
* for correct viewport size at moment of calculation.
*/
class OwnerScrollModel extends Scrollbar
{
    private final ScrollPane owner;

    public OwnerScrollModel(ScrollPane owner, ClientContext ctx, int orientation)
    {
        super(ctx,orientation);
        this.owner = owner;
    }

    public int getBlockIncrement()
    {
        // Paging scrolls one full viewport; orientation 2 uses the height, other values the width.
        ScrollViewport viewport = owner.getViewport();
        if (viewport != null)
            if (getOrientation() == 2)
                return viewport.getViewportSize().height;
            else
                return viewport.getViewportSize().width;
        else
            return super.getBlockIncrement();
    }

    public int getUnitIncrement()
    {
        // One unit is a tenth of the viewport, e.g. a 250 pixel high viewport scrolls 25.
        ScrollViewport viewport = owner.getViewport();
        if (viewport != null)
            if (getOrientation() == 2)
                return viewport.getViewportSize().height/10;
            else
                return viewport.getViewportSize().width/10;
        else
            return super.getUnitIncrement();
    }
}
