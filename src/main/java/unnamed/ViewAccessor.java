/*
 * Declares access to a cell's component, value, text, visibility and enabled state, each taking a
 * renderer context, plus an activity check that needs none.
 */
package unnamed;

import java.awt.Component;
import com.obnonor.client.component.treetable.NCellRendererContext;

public interface ViewAccessor
{
    public Component getComponent2(NCellRendererContext sr);

    public boolean isActive2();

    public Object getValue(NCellRendererContext sr);

    public String getText(NCellRendererContext sr);

    public void setValue(Object v, NCellRendererContext sr);

    public boolean isVisible2(NCellRendererContext sr);

    public void setVisible2(boolean state, NCellRendererContext sr);

    public void setEnabled2(boolean state, NCellRendererContext sr);
}
