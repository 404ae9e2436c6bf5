/*
 * Base for listeners on attribute and structure changes in an XML element tree. The before-change
 * callbacks do nothing by default, and a subclass must supply the four after-change callbacks. The
 * shared message format wraps modification text in an xu:modifications element.
 */
package unnamed;

import com.obnonor.xml.NamespaceConstants;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.text.MessageFormat;

public abstract class XUpdateListener implements AttributeChangeListener, StructureChangeListener, NamespaceConstants {
    /**
     * Argument 0 fills the document attribute and argument 1 the body. MessageFormat instances are
     * not synchronized, so use from several threads needs outside locking.
     */
    protected final MessageFormat modificationFormat = new MessageFormat("<xu:modifications xmlns:xu=\"http://obnonor.com/xupdate\" document=\"{0}\">{1}</xu:modifications>");

    private boolean enabled = true;
    private boolean suppressed = false;

    public void beforeChildAdded(StructureChangeEvent event) {
    }

    public void beforeChildRemoved(StructureChangeEvent event) {
    }

    public void beforeAttributeSet(AttributeChangeEvent event) {
    }

    public void beforeAttributeRemoved(AttributeChangeEvent event){
    }

    public abstract void onAttributeRemoved(AttributeChangeEvent event);
    public abstract void onAttributeSet(AttributeChangeEvent event);
    public abstract void onChildRemoved(StructureChangeEvent event);
    public abstract void onChildAdded(StructureChangeEvent event);
}
