/*
 * A tab that places its content component in the card panel of the nearest TabbedPane ancestor,
 * keyed by the component's name. setContent swaps that card and shows it when this tab is
 * selected. setVisible asks the pane to pick another tab when the selected one is hidden, and
 * setActive refreshes the pane's selection before the inherited activation. The pane is found
 * again on each call by walking up the parent chain, so a tab outside any pane only remembers its
 * content. The key binding is built through a reflectively loaded factory.
 */
package unnamed;

import com.obnonor.client.le;

import java.awt.Component;

import javax.accessibility.Accessible;

public class Tab extends ButtonGroupPolicy
{
    private Component theTab = null;

    void setActive( boolean v, boolean trusted)
    {
    	if( getTabContainer() != null )
    	{
            getTabContainer().refreshSelection();
   		}
        super.setActive( v, trusted );

        // Focus is requested only for a trusted activation, never for a deactivation.
        if ( trusted && v )
        {
            this.requestFocus();
        }
    }

    public Tab(le bp)
    {
        super(bp);
        this.removeKeyListener(this);
    }

    public int getSelectionState() {
        TabbedPane tc = getTabContainer();
        if (tc != null && tc.getSelectedTab() == this)
            return 1;
        // Any other case, including a tab with no pane, gives -99.
        return -99;
    }

    public java.awt.Component getContent() {
        return this.theTab;
    }

    private static int TAB_ID = 0;


    public void setContent(java.awt.Component scc)
    {
        if (scc != null && scc.getName() == null)
        {
            synchronized (this)
            {
                // Content without a name is named from a shared counter ("0", then "1", and so
                // on), because CardLayout finds cards by name.
                scc.setName(String.valueOf(TAB_ID++));
            }
        }
        TabbedPane tc = getTabContainer();
        if (tc != null)
        {
            if (this.theTab != null)
            {
                tc.cardPanel.remove(this.theTab);
            }
            if (scc != null)
            {
                // Content already inside the card panel is not added a second time.
                if (!tc.cardPanel.isAncestorOf(scc))
                {
                    tc.cardPanel.add(scc, scc.getName());
                }
                if (tc.getSelectedTab() == this)
                {
                    ((java.awt.CardLayout) tc.cardPanel.getLayout())
                            .show(tc.cardPanel, scc.getName());
                }
            }
            tc.cardPanel.relayout();
            tc.cardPanel.repaint();
        }
        // The content is stored even without a pane; in that case no card is added here.
        this.theTab = scc;
    }

    void setTabPlacement( int pf, int af ) {
        notifyPropertyChange( "tabPlacement", new Integer( pf ), new Integer( af ) );
        }

    public void setVisible( boolean v ) {
        if ( v==isVisible() ) return;
        super.setVisible( v );
        if ( !v && ( null != getTabContainer() ) &&
            ( this == getTabContainer().getSelectedTab() ) ) {
	    getTabContainer().selectFirstVisibleTab();
        }
    }

    /**
     * Searched on every call rather than cached, so moving the tab into another pane is picked up
     * at once.
     */
    public TabbedPane getTabContainer()
    {
        java.awt.Component tab = this.getParent();
        while (tab != null)
        {
            if (tab instanceof TabbedPane)
            {
                return (TabbedPane) tab;
            }
            tab = tab.getParent();
        }
        return null;
    }

    private String label;
    static String readLabelOf (Tab t) {
        return t.label;
    }

    /**
     * Returns the value it assigned.
     */
    static String writeLabelOf (Tab t, String value) {
		return t.label = value;
    }

    public void setLabel(String s)	{
    	label = s;
    }

	public Accessible createKeyBinding ( char key )
	{
    	Accessible[] a	=	new Accessible[1];
    	a[0] = loadAccessibleBinding(key);
		return a[0];
	}
	// loads the accessibility factory by reflection so it stays optional
	private Accessible loadAccessibleBinding(char key)
	{
		Accessible a = null;
		java.lang.ClassLoader o = this.getClass().getClassLoader();
		try{
			java.lang.Class s =  o.loadClass("com.obnonor.client.component.accessible.AccessibleNFactory" );
			if (s != null){
				java.lang.reflect.Method m = s.getMethod("createAccessibleNTabKeyBinding", new Class[] { Character.TYPE });                                                                                                       
				if (m != null){
			 		// Invoking with a null target calls the factory method as a static method. Any
			 		// failure along the way is printed and yields null.
			 		a = (javax.accessibility.Accessible) m.invoke( null, new Object[] {new Character(key) } );
				}
			}
		}
		catch(Exception r){
			r.printStackTrace();
		}
		return a;
	}

    private static final long                          serialVersionUID       = 7915127668541009156L;
}
