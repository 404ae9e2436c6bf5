/*
 * Connects a list element to a single-column TreeTable. The table starts with a type-ahead timeout
 * of 600 and selection flags 17. Element rows are drawn by an ElementComponent renderer, and this
 * bridge listens for table events. List-specific attributes configure the table; all others fall
 * through to ScrollPaneBridge. Each child element becomes a row through its TreeNode peer, which
 * is inserted on add and detached on remove. Row selection and row activation fire onStateChange
 * and onSelect respectively, each carrying the comma-joined id and value attributes of the
 * selected rows.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.util.Vector;

import unnamed.ConfigurableControl;
import unnamed.ElementComponent;
import unnamed.GridListener;
import unnamed.PropertyNames;
import unnamed.StyledContainer;
import unnamed.TreeNode;
import unnamed.TreeTable;

public class ListboxBridge extends ScrollPaneBridge implements GridListener
{
    /**
     * Interned so attributeSet can compare it with == against the attribute name.
     */
    private static final String selectionPolicyName = "selectionPolicy".intern();

    private ElementComponent rowBinding;

    /**
     * Cached Class for com.obnonor.xml.Element. It is loaded on the first setUiComponent call and
     * shared by all instances.
     */
    static Class elementClass;

    protected void createUiComponent()
    {
        TreeTable table = new TreeTable( getApplicationContext() );
        // keyMatchReset later replaces the 600 timeout. Flags 17 are the same value that
        // attributeSet applies for singleRow.
        table.setTypeAheadTimeout( 600 );
        table.setSelectionFlags( 17 );
        table.addColumn( new ConfigurableControl(getApplicationContext()) );
        table.setColumnHeader( null );
        setUiComponent( table );
    }

    //--------------------------------------------------------
    /* virtual override */
    public void setUiComponent( StyledContainer uiComponent )
    {
        // Only the first call installs the component, the row renderer and the table listener;
        // later calls are ignored.
        if ( getUiComponent() == null )
        {
            super.setUiComponent( uiComponent );

            ClientSession session = getSession();

            // The binding is built on the session's Mco container, and unload detaches it from
            // that same container.
            rowBinding = new ElementComponent ( getApplicationContext(), session.getMcoContainer() );

            ( (TreeTable) uiComponent ).registerRenderer( ( elementClass == null ? elementClass = loadClass( "com.obnonor.xml.Element" ) : elementClass ), rowBinding );
            ( (TreeTable) uiComponent ).addTableListener( this );
        }

    }

    //--------------------------------------------------------
    /* virtual override */
    public void unload()
    {
        // The renderer binding and the table listener are both released before the superclass
        // unload.
        rowBinding.detachMco( getSession().getMcoContainer() );
        ( (TreeTable) getUiComponent() ).removeTableListener( this );
        super.unload();
    }

    //--------------------------------------------------------
    /* overriding method. Applies List specific properties and makes super call for
       all other properties
     */
    public void attributeSet( AttributeChangeEvent AttributeChangeEvent ) throws AttributeConversionException
    {
        String name = AttributeChangeEvent.getName();
        String newValueString = AttributeChangeEvent.getNewValue();

        TreeTable uiComponent = (TreeTable) getUiComponent();

        // Most keys are compared by reference; alignHorizontal is compared with equals.
        if ( name == PropertyNames.highlightFontColor )
        {
            uiComponent.setGridColor( AttributeConverter.toColor( newValueString ) );
        } else if ( name == PropertyNames.highlightBgColor )
        {
            uiComponent.setUserData( loadPattern( newValueString ) );
        } else if ( name.equals( PropertyNames.alignHorizontal ) )
        {
            // Alignment is applied only to the first visible column and is skipped if there is
            // none.
            ConfigurableControl column = uiComponent.getVisibleColumn( 0 );

            if ( column != null )
            {
                column.setOriginX( AttributeConverter.toIntFromEnum( newValueString, LabelBridge.horizontalNames, LabelBridge.horizontalValues ) );
            }
        } else if ( name == PropertyNames.selectionMode )
        {
            // singleRow gives 17, multiRow gives 18 and none gives 0. Any other value leaves the
            // flags unchanged without an error.
            if ( newValueString.equals( PropertyNames.singleRow ) )
            {
                uiComponent.setSelectionFlags( 17 );
            } else if ( newValueString.equals( PropertyNames.multiRow ) )
            {
                uiComponent.setSelectionFlags( 18 );
            } else if ( newValueString.equals( PropertyNames.noneValue ) )
            {
                uiComponent.setSelectionFlags( 0 );                        // selection flags off
            }
        } else if ( name == selectionPolicyName )
        {
            // Unlike selectionMode, an unknown value here throws an AttributeConversionException.
            if ( newValueString.equals( "singleClick" ) )
            {
                uiComponent.setRowActivationEnabled( true );
            } else if ( newValueString.equals( "doubleClick" ) )
            {
                uiComponent.setRowActivationEnabled( false );
            } else
            {
                throw new AttributeConversionException( newValueString, "enumeration of{ singleClick doubleClick }", null );
            }
        } else if ( name == PropertyNames.keyMatchReset )
        {
            uiComponent.setTypeAheadTimeout( AttributeConverter.toInteger( newValueString ) );
        } else
        {

            super.attributeSet( AttributeChangeEvent );

        }

    }

    //--------------------------------------------------------
    public void onChildAdded( StructureChangeEvent structureChangeEvent )
    {

        // Events of type 1 are ignored, here and in onChildRemoved.
        if ( structureChangeEvent.getType() == 1 )
        {
            return;
        }

        Element element = (Element) structureChangeEvent.getChange();
        Object o = getPeer( element );

        // Only children whose peer is a TreeNode become rows; TableBridge inserts the row at the
        // event's position.
        if ( o instanceof TreeNode )
        {
            TableBridge.insertRowPeer( this, structureChangeEvent, (TreeNode) o );
        }
    }

    //--------------------------------------------------------
    public void onChildRemoved( StructureChangeEvent structureChangeEvent )
    {

        if ( structureChangeEvent.getType() == 1 )
        {
            return;
        }

        Element element = (Element) structureChangeEvent.getChange();
        Object o = getPeer( element );

        // The row node is detached from its parent node, and afterChildRemoved runs in every case
        // except type 1.
        if ( o instanceof TreeNode )
        {
            ( (TreeNode) o ).getParent2().removeChild( (TreeNode) o );
        }

        afterChildRemoved( structureChangeEvent );
    }

    //--------------------------------------------------------
    public void onCellActivated( TreeTable treeTable, TreeNode treeNode, int i, boolean b )
    {
    }

    public void onColumnSelectionChanged( TreeTable treeTable, boolean b )
    {
    }

    public void onCellSelectionChanged( TreeTable treeTable, boolean b )
    {
    }

    public void onColumnsReordered( TreeTable treeTable, Vector vector )
    {
    }

    /**
     * Every sort request is answered with true.
     */
    public boolean onColumnSorted( TreeTable treeTable, ConfigurableControl ConfigurableControl )
    {
        return true;
    }

    public void onRowSelectionChanged( TreeTable treeTable, boolean b )
    {
        // Fires only when the flag is true. cellId and value carry the matching attributes of all
        // selected rows.
        if ( !b )
        {
            return;
        }

        ClientEvent clientEvent = new ClientEvent( getElement() );

        clientEvent.setParameter( "cellId", getSelectedListItemAttributes( treeTable, "id" ) );

        clientEvent.setParameter( "value", getSelectedListItemAttributes( treeTable, "value" ) );

        fireEvent( PropertyNames.onStateChange, clientEvent );
    }

    public void onRowActivated( TreeTable treeTable, TreeNode treeNode, boolean b )
    {
        // Same payload as onRowSelectionChanged, but fires onSelect, and again only when the flag
        // is true.
        if ( !b )
        {
            return;
        }

        ClientEvent clientEvent = new ClientEvent( getElement() );

        clientEvent.setParameter( "cellId", getSelectedListItemAttributes( treeTable, "id" ) );

        clientEvent.setParameter( "value", getSelectedListItemAttributes( treeTable, "value" ) );

        fireEvent( PropertyNames.onSelect, clientEvent );
    }

    public void onAfterSort( TreeTable treeTable )
    {
    }

    public void onExpand( TreeTable treeTable, TreeNode treeNode, boolean b )
    {
    }

    public void onCollapse( TreeTable treeTable, TreeNode treeNode, boolean b )
    {
    }

    public void onFirstExpand( TreeTable treeTable, TreeNode treeNode, boolean b )
    {
    }

    public void onCellEdited( TreeTable treeTable, TreeNode treeNode, ConfigurableControl ConfigurableControl, String s )
    {
    }

    // Helper Methods------------------------------------------------

    protected static String getSelectedListItemAttributes( TreeTable treeTable, String cellId )
    {
        // Joins the named attribute of each selected row's column-0 Element with commas; two rows
        // with ids a and b give "a,b". Rows whose first cell is not an Element are skipped, and an
        // empty selection gives an empty string.
        StringBuffer selectedAttributes = new StringBuffer();
        Vector v = treeTable.getSelectedRows();

        for ( int i = 0; i < v.size(); i++ )
        {
            TreeNode treeNode = (TreeNode) v.elementAt( i );
            Object o = treeNode.getItem( 0 ); // column 0 cell

            if ( o instanceof Element )
            {
                if ( selectedAttributes.length() != 0 )
                {
                    selectedAttributes.append( ',' );
                }

                selectedAttributes.append(
                        ( (Element) o ).getAttribute( cellId ) );
            }
        }

        return selectedAttributes.toString();
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so a missing class surfaces as an
     * Error instead of a checked exception.
     */
    static Class loadClass( String name )
    {
        try
        {
            return Class.forName( name );
        } catch ( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
