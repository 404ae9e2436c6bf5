/*
 * Connects a document element to a TabPane widget, keeping the widget's tabs and settings in step
 * with the element, and the element's class names in step with the widget's tab placement.
 * setUiComponent must run before anything else, because it registers this bridge as the pane's
 * property listener and creates the two scroll-button bridges that updateScrollButtonClasses
 * edits. Attribute changes flow from the element into the pane through attributeSet. A placement
 * change on the pane flows back through propertyChange into the class attributes of the pane
 * element and of both scroll-button elements. Child elements become tabs when added and are taken
 * off the pane when removed.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.TabPane;
import unnamed.PropertyNames;
import unnamed.TabPanel;
import unnamed.StyledContainer;

public class TabbedPaneBridge extends PanelBridge implements PropertyChangeListener {

    /**
     * Matched by position to PropertyNames.sidePositions in attributeSet, so the first side name
     * selects placement 1, the second 3, the third 2 and the fourth 4.
     */
    private static final int[] tabPlacementValues = new int[] {
            1, 3, 2, 4
    };
    /**
     * Matched by position to PropertyNames.startEndValues for the tabAlignment attribute: the
     * first value gives scroll mode 0, the second gives 2.
     */
    private static final int[] tabLayoutValues = new int[] {
            0, 2
    };

    private ButtonBridge scrollLeftButton;
    private ButtonBridge scrollRightButton;

    /**
     * The Left/Right pair is put on the scroll buttons when the placement is 1 or 2; the Up/Down
     * pair below is used for every other placement.
     */
    private static final String scrollLeftClassName = ".scrollButtonLeft";
    private static final String scrollRightClassName = ".scrollButtonRight";

    private static final String scrollUpClassName = ".scrollButtonUp";
    private static final String scrollDownClassName = ".scrollButtonDown";

    /**
     * Create a tab pane UI component.
     */
    public void createUiComponent() {
        setUiComponent(new TabPane(getApplicationContext()));
    }

    public void setUiComponent(final StyledContainer tabPane) {
        // Only the first call does any work, so the property listener and the two button bridges
        // are created once even if this is called again.
        if (getUiComponent() == null) {
            super.setUiComponent(tabPane);

            // The cast assumes the container is a TabPane, which createUiComponent supplies.
            final TabPane tp = (TabPane) tabPane;
            tp.addPropertyChangeListener(this);

            // Each arrow button of the pane gets its own ButtonBridge with the scrollButton
            // property name and a starting class name; updateScrollButtonClasses later reads and
            // rewrites the elements of these bridges.
            scrollLeftButton = new ButtonBridge();
            configureChildBridge(scrollLeftButton, tp.getLeftButton(), PropertyNames.scrollButton, scrollLeftClassName);

            scrollRightButton = new ButtonBridge();
            configureChildBridge(scrollRightButton, tp.getRightButton(), PropertyNames.scrollButton, scrollRightClassName);
        }
    }

    /**
     * Detaches the listener added in setUiComponent before the superclass unloads, so later
     * placement changes no longer reach this bridge.
     */
    public void unload() {
        ((TabPane) getUiComponent()).removePropertyChangeListener(this);
        super.unload();
    }

    public void init() {
        super.init();
        // Applies the current placement as if the old one were 1. Example with placement 3:
        // .scrollButtonLeft, .scrollButtonRight and tabBoxTop are removed, then .scrollButtonUp,
        // .scrollButtonDown and tabBoxRight are prepended. With placement 1 the same names are
        // removed and then put back at the front.
        updateScrollButtonClasses(1, ((TabPane) getUiComponent()).getTabPlacement());
    }

    /**
     * Handle attribute changes on the tab pane itself.
     * @param event Attribute change event
     * @throws AttributeConversionException Invalid attribute value
     */
    public void attributeSet(final AttributeChangeEvent event) throws AttributeConversionException {

        final String name = event.getName();
        final String value = event.getNewValue();
        final TabPane tabPane = (TabPane) getUiComponent();

        // Names are compared with ==, so a branch matches only when the event carries the same
        // String instance as the PropertyNames constant; any other name goes to the superclass.
        if (name == PropertyNames.tabGrowth) {
            tabPane.setPadding(AttributeConverter.toInteger(value));
        }
        else if (name == PropertyNames.tabOverlap) {
            tabPane.setOverlap(AttributeConverter.toInteger(value));
        }
        else if (name == PropertyNames.tabPlacement) {
            tabPane.setTabPlacement(AttributeConverter.toIntFromEnum(value, PropertyNames.sidePositions, tabPlacementValues));
        }
        else if (name == PropertyNames.tabAlignment) {
            tabPane.setScrollMode(AttributeConverter.toIntFromEnum(value, PropertyNames.startEndValues, tabLayoutValues));
        }
        else {
            super.attributeSet(event);
        }
    }

    /**
     * Update the class names of the tab pane and its scroll buttons when the tab placement changes.
     * @param tabPlacementEvent property change event for UI component tab placement change
     */
    public void propertyChange(final PropertyChangeEvent tabPlacementEvent) {
        // Unlike attributeSet, this compares the property name with equals. The old and new
        // Integer values are unboxed into ints when passed on.
        if (tabPlacementEvent.getPropertyName().equals(PropertyNames.tabPlacement)) {
            final Integer newPlacement = (Integer) tabPlacementEvent.getNewValue();
            final Integer oldPlacement = (Integer) tabPlacementEvent.getOldValue();
            updateScrollButtonClasses(oldPlacement, newPlacement);
        }
    }

    /**
     * Reads all three class attributes, removes the names tied to the old placement, prepends
     * those tied to the new one, then writes the three results back. It needs the scroll button
     * bridges created in setUiComponent.
     */
    private void updateScrollButtonClasses(final int oldPlacement, final int newPlacement) {
        final Element paneElement = getElement();

        String paneClassNames = paneElement.getAttribute(PropertyNames.className);
        String leftClassNames = scrollLeftButton.getElement().getAttribute(PropertyNames.className);
        String rightClassNames = scrollRightButton.getElement().getAttribute(PropertyNames.className);

        // Remove the corresponding class names for the placement that was removed.
        if (oldPlacement == 1 || oldPlacement == 2) {
            leftClassNames = removeClassName(leftClassNames, scrollLeftClassName);
            rightClassNames = removeClassName(rightClassNames, scrollRightClassName);
        }
        else {
            leftClassNames = removeClassName(leftClassNames, scrollUpClassName);
            rightClassNames = removeClassName(rightClassNames, scrollDownClassName);
        }

        // Remove the placement class that was removed from the tab pane element.
        if (oldPlacement == 1) {
            paneClassNames = removeClassName(paneClassNames, PropertyNames.tabBoxTop);
        }
        else if (oldPlacement == 2) {
            paneClassNames = removeClassName(paneClassNames, PropertyNames.tabBoxBottom);
        }
        else if (oldPlacement == 4) {
            paneClassNames = removeClassName(paneClassNames, PropertyNames.tabBoxLeft);
        }
        else if (oldPlacement == 3) {
            paneClassNames = removeClassName(paneClassNames, PropertyNames.tabBoxRight);
        }

        // Prepend the corresponding class names for the new placement.
        if (newPlacement == 1 || newPlacement == 2) {
            leftClassNames = prependClassName(leftClassNames, scrollLeftClassName);
            rightClassNames = prependClassName(rightClassNames, scrollRightClassName);
        }
        else {
            leftClassNames = prependClassName(leftClassNames, scrollUpClassName);
            rightClassNames = prependClassName(rightClassNames, scrollDownClassName);
        }

        // Prepend the new placement class to the tab pane element.
        if (newPlacement == 1) {
            paneClassNames = prependClassName(paneClassNames, PropertyNames.tabBoxTop);
        }
        else if (newPlacement == 2) {
            paneClassNames = prependClassName(paneClassNames, PropertyNames.tabBoxBottom);
        }
        else if (newPlacement == 4) {
            paneClassNames = prependClassName(paneClassNames, PropertyNames.tabBoxLeft);
        }
        else if (newPlacement == 3) {
            paneClassNames = prependClassName(paneClassNames, PropertyNames.tabBoxRight);
        }

        // The three writes happen while holding the document's DOM synchronization object, so
        // other code locking the same object sees either none or all of them. The strings are
        // built beforehand, outside the lock.
        synchronized (getUiDocument().getDomSynchronizationObject()) {
            paneElement.setAttribute(PropertyNames.className, paneClassNames);
            scrollLeftButton.getElement().setAttribute(PropertyNames.className, leftClassNames); 
            scrollRightButton.getElement().setAttribute(PropertyNames.className, rightClassNames); 
        }
    }

    /**
     * Handle child removal on the tab pane itself.
     * @param event structure change event
     */
    public void onChildRemoved(final StructureChangeEvent event) {
        // Events of type 1 end here, skipping both the tab removal and afterChildRemoved.
        if (event.getType() == 1) {
            return;
        }

        final TabPane tabPane = (TabPane) getUiComponent();
        final Element child = (Element) event.getChange();

        // Looks up the bridge that handled the removed element. Only a TabBridge has a tab to
        // remove, but afterChildRemoved runs for every removal that gets past the type check.
        final AbstractTagImpl childBridge = getUiContentHandler().getHandlerForElement(child);

        if (childBridge instanceof TabBridge) { // Remove the corresponding tab.
            tabPane.removeTab((TabPanel) ((TabBridge) childBridge).getUiComponent());
        }
        afterChildRemoved(event);
    }

    /**
     * Add a UI component for a child element.
     * @param event structure change event
     * @param child child UI element found
     */
    public void componentBridgeAdded(final StructureChangeEvent event, final AwtComponentBridge child) {
        // The event's index is passed unchanged to addTab as the insert position.
        final int insertIndex = event.getIndex();

        final Container component = child.getUiComponent();

        // Only tab panels are added; other children are ignored.
        if (!(component instanceof TabPanel))
            return;

        final TabPane tabPane = (TabPane) getUiComponent();
        tabPane.addTab((TabPanel)component, insertIndex);
    }
}
