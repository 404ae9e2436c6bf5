/*
 * Simulates dragging a DraggableScriptObject toward a point in ten timed steps on the calling
 * thread, which blocks for about six seconds.
 */
package com.obnonor.client.scriptobject.dnd;

import java.awt.Rectangle;

public class DragDropUtils
{
    public static void processDrop(Object src, int dstX, int dstY)
    {
        // Any other object is ignored without notice; isDraggable is not consulted.
        if (! (src instanceof DraggableScriptObject))
            return;

        DraggableScriptObject dsrc = (DraggableScriptObject)src;

        // get the bounds of the source item
        Rectangle bndOrg = dsrc.getBounds();
        int nStartX = bndOrg.x + bndOrg.width / 2;
        int nStartY = bndOrg.y + bndOrg.height / 2;

        // start dragging at the center of the item
        dsrc.startDrag(nStartX, nStartY);

        // drag item toward the destination in ten steps
        int nCurX = nStartX;
        int nCurY = nStartY;
        Rectangle bndAbs = dsrc.getScreenBounds();
        int xTarget = bndAbs.x + bndAbs.width / 2;
        int yTarget = bndAbs.y + bndAbs.height / 2;
        // The offsets are measured from the screen-space centre to the destination but applied
        // from the getBounds centre, and integer division truncates them. For example, a centre of
        // 105 and a dstX of 300 give a step of 19, which moves 190 in all and stops 5 short.
        int nDeltaX = (dstX - xTarget) / 10;
        int nDeltaY = (dstY - yTarget) / 10;

        for (int i = 0; i < 10; ++i)
        {
            dsrc.performDrag(nCurX, nCurY);
            try
            {
                Thread.sleep(500);
            }
            catch (Exception ex)
            {
            }
            nCurX += nDeltaX;
            nCurY += nDeltaY;
        }
        dsrc.performDrag(nCurX, nCurY);
        try
        {
            Thread.sleep(1000);
        }
        catch (Exception ex)
        {
        }
        dsrc.endDrag(nCurX, nCurY);
    }
}
