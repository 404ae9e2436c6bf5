package unnamed;

import java.awt.Component;

/**
 * Read and write access to a view through a style resolver.
 */
public interface ViewAccessor
{
    public Component getComponent2(StyleResolver sr);

    public boolean isActive2();

    public Object getValue(StyleResolver sr);

    public String getText(StyleResolver sr);

    public void setValue(Object v, StyleResolver sr);

    public boolean isVisible2(StyleResolver sr);

    public void setVisible2(boolean state, StyleResolver sr);

    public void setEnabled2(boolean state, StyleResolver sr);
}
