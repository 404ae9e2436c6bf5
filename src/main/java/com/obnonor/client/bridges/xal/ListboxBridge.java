/*
 * Shows an XML element as a list box built on a single-column tree table. createUiComponent builds
 * the table and passes it to setUiComponent. On the first call only, setUiComponent installs an
 * Element cell renderer and registers the bridge as selection listener; unload undoes both.
 * attributeSet maps list-box attributes onto the table and passes any other attribute to the
 * superclass. Row selection and row activation become ON_STATE_CHANGE and ON_SELECT events, each
 * carrying the comma-joined ids and values of the selected items.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.component.treetable.NTreeTableListener;
import com.obnonor.client.component.treetable.NXmlCellRenderer;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.event.MouseEvent;
import java.util.Vector;

public class ListboxBridge extends ScrollPaneBridge implements NTreeTableListener
{
   /**
    * attributeSet compares names with ==, so this constant is interned to be the same instance as
    * an interned event name.
    */
   private static final String SELECTION_POLICY = "selectionPolicy".intern();

   private NXmlCellRenderer _cellRenderer;

   @Override
   protected void createUiComponent()
   {
      // The table starts with single-row selection and one column with no header; attributeSet can
      // later change the mode, the key-match delay and that column's alignment.
      NTreeTable table = new NTreeTable(getApplicationContext());
      table.setKeyMatchResetDelay(600);
      // single row selection
      table.setSelectionMode(NTreeTable.SELECTION_SINGLE | NTreeTable.SELECTION_ROW);
      // listbox type
      table.setType(4);
      // Every item is rendered in this one column, so the alignment branch and
      // getSelectedListItemAttributes read column 0.
      table.addColumn(new NColumn(getApplicationContext()));
      table.setColumnHeader(null);

      setUiComponent(table);
   }

   @Override
   public void setUiComponent(final NPanel ui)
   {
      // The guard makes the setup run only once: a later call while a component is set does
      // nothing at all, not even the super call.
      if (getUiComponent() == null)
      {
         super.setUiComponent(ui);
         ClientSession session = getSession();

         // The renderer is built against the session's MCO container, and unload destroys it
         // against that same container.
         _cellRenderer = new NXmlCellRenderer(getApplicationContext(), session.getMcoContainer(), new XalCellRendererBridge());
         ((NTreeTable)ui).setCellRenderer(Element.class, _cellRenderer);
         ((NTreeTable)ui).addSelectionListener(this);
      }
   }

   @Override
   public void unload()
   {
      // Requires that setUiComponent has run, since _cellRenderer is only assigned there.
      _cellRenderer.destroy(getSession().getMcoContainer());
      ((NTreeTable)getUiComponent()).removeSelectionListener(this);
      super.unload();
   }

   @Override
   public void attributeSet(final AttributeChangeEvent event) throws AttributeConversionException
   {
      String name = event.getName();
      String value = event.getNewValue();
      NTreeTable treeTable = (NTreeTable)getUiComponent();
      // Names are matched by reference against token constants; any name not handled here goes to
      // the superclass.
      if (name == XalTokens.HIGHLIGHT_FOREGROUND)
      {
         treeTable.setHighlightForeground(AttributeConverter.toColor(value));
      }
      else if (name == XalTokens.HIGHLIGHT_BACKGROUND)
      {
         treeTable.setHighlightBackgroundPattern(loadPattern(value));
      }
      // KLUDGE - This will set alignment for the entire column
      else if (name.equals(XalTokens.ALIGN_HORIZONTAL))
      {
         NColumn col = treeTable.getColumn(0);
         if (col != null)
         {
            col.setAlignHorizontal(AttributeConverter.toIntFromEnum(value,
               LabelBridge.HORIZONTAL_NAMES,
               LabelBridge.BEG_MID_END_VALUES));
         }
      }
      else if (name == XalTokens.SELECTION_MODE)
      {
         // A selection mode value that matches none of the three tokens is ignored, and the
         // current mode stays.
         if (value.equals(XalTokens.SINGLE_ROW))
         {
            treeTable.setSelectionMode(NTreeTable.SELECTION_SINGLE | NTreeTable.SELECTION_ROW);
         }
         else if (value.equals(XalTokens.MULTI_ROW))
         {
            treeTable.setSelectionMode(NTreeTable.SELECTION_MULTI | NTreeTable.SELECTION_ROW);
         }
         else if (value.equals(XalTokens.NONE))
         {
            // Zero sets no selection flags, so rows cannot be selected.
            treeTable.setSelectionMode(0);
         }
      }
      else if (name == SELECTION_POLICY)
      {
         // singleClick turns active tracking on and doubleClick turns it off; any other value
         // throws with the two allowed words.
         if (value.equals("singleClick"))
         {
            treeTable.setActiveTracking(true);
         }
         else if (value.equals("doubleClick"))
         {
            treeTable.setActiveTracking(false);
         }
         else
         {
            throw new AttributeConversionException(value, "enumeration of{ singleClick doubleClick }", null);
         }
      }
      else if (name == XalTokens.KEY_MATCH_RESET)
      {
         treeTable.setKeyMatchResetDelay(AttributeConverter.toInteger(value));
      }
      else
      {
         super.attributeSet(event);
      }
   }

   @Override
   public void onChildAdded(StructureChangeEvent evt)
   {
      // Text nodes never map to rows, so only element children go on.
      if (evt.getType() == StructureChangeEvent.TEXT_NODE)
      {
         return;
      }

      Element childElm = (Element)evt.getChange();
      Object childObj = getPeer(childElm);
      // A child whose peer is not an NRow is ignored; TableBridge.addChildRow inserts rows using
      // the event's position data.
      if (childObj instanceof NRow)
      {
         NRow row = (NRow)childObj;
         TableBridge.addChildRow(this, evt, row);
      }
   }

   @Override
   public void onChildRemoved(StructureChangeEvent evt)
   {
      if (evt.getType() == StructureChangeEvent.TEXT_NODE)
      {
         return;
      }

      Element child = (Element)evt.getChange();
      Object obj = getPeer(child);
      // The row is detached from its parent row, but afterChildRemoved runs for every element
      // child, whether or not it was a row.
      if (obj instanceof NRow)
      {
         // remove the row from its parent row
         NRow row = (NRow)obj;
         NRow parent = row.getParent();
         parent.removeChild(row);
      }
      afterChildRemoved(evt);

   }

   // ***   NTreeTableListener implementation   ***
   public void onCellActivated(NTreeTable tree, NRow row, int column, boolean isActive)
   {
   }

   public void onCellEditComplete(NTreeTable tree, NRow row, NColumn col, String oldValue, String newValue, boolean added)
   {
   }

   public void onCellEdited(NTreeTable tree, NRow row, NColumn col, String newValue)
   {
   }

   public void onCellEditStart(NTreeTable tree, NRow row, NColumn col, String oldValue, String newValue)
   {
   }

   public void onCellMouseDown(MouseEvent evt, NTreeTable tree, NRow row, NColumn col, Object val)
   {
   }

   public void onCellMouseUp(MouseEvent evt, NTreeTable tree, NRow row, NColumn col, Object val)
   {
   }

   public void onCellClicked(MouseEvent evt, NTreeTable tree, NRow row, NColumn col, Object val)
   {
   }

   public void onColumnSelectionChanged(NTreeTable tree, boolean isActive)
   {
   }

   public void onCellSelectionChanged(NTreeTable tree, boolean isActive)
   {
   }

   public void onColumnsReordered(NTreeTable tree, Vector cols)
   {
   }

   public boolean onColumnSorted(NTreeTable tree, NColumn col)
   {
      return true;
   }

   public void onRowSelectionChanged(NTreeTable tree, boolean isActive)
   {
      // A deactivation notice fires no event.
      if (!isActive)
      {
         return;
      }

      ClientEvent evt = new ClientEvent(getElement());
      // If items with ids a and b are selected, cellId is "a,b".
      evt.setParameter("cellId", getSelectedListItemAttributes(tree, "id"));
      evt.setParameter("value", getSelectedListItemAttributes(tree, "value"));
      fireEvent(XalTokens.ON_STATE_CHANGE, evt);
   }

   public void onRowActivated(NTreeTable tree, NRow row, boolean isActive)
   {
      if (!isActive)
      {
         return;
      }

      ClientEvent evt = new ClientEvent(getElement());
      evt.setParameter("cellId", getSelectedListItemAttributes(tree, "id"));
      evt.setParameter("value", getSelectedListItemAttributes(tree, "value"));
      // Same payload as the selection event, but sent as ON_SELECT when a row is activated.
      fireEvent(XalTokens.ON_SELECT, evt);
   }

   public void onAfterSort(NTreeTable treeTable)
   {
   }

   public void onExpand(NTreeTable tree, NRow row, boolean isActive)
   {
   }

   public void onCollapse(NTreeTable tree, NRow row, boolean isActive)
   {
   }

   public void onFirstExpand(NTreeTable tree, NRow row, boolean isActive)
   {
   }

   // ***   Internal implementation   ***

   protected static String getSelectedListItemAttributes(NTreeTable table, String attributeName)
   {
      // Walks the rows in the order getSelectedRows returns them and reads each row's column-0
      // value; only Element values add to the result, so an empty selection returns "".
      StringBuffer strBuf = new StringBuffer();
      Vector v = table.getSelectedRows();

      for (int curItem = 0; curItem < v.size(); curItem++)
      {
         Object value = table.getValue((NRow)v.elementAt(curItem), 0);
         if (value instanceof Element)
         {
            Element listItem = (Element)value;
            // A comma goes before every entry but the first, so there is never a leading or
            // trailing comma.
            if (strBuf.length() != 0)
            {
               strBuf.append(',');
            }
            // If getAttribute returns null, StringBuffer appends the text "null".
            strBuf.append(listItem.getAttribute(attributeName));
         }
      }

      return strBuf.toString();
   }
}
