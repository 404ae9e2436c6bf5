package unnamed;

import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NColumn;

/**
 * Pairs a model node with its view.
 */
public class ModelBinding
{
    public NRow model;
    public NColumn view;

/*****************************************************************************/

    public ModelBinding(NRow model, NColumn view)
    {
        this.model = model;
        this.view = view;
    }

/*****************************************************************************/

    public boolean equals(Object o)
    {
        if(o instanceof ModelBinding)
        {
            ModelBinding mb = (ModelBinding)o;
            // Two bindings are equal only when they hold the same model and view objects. hashCode
            // is based on the identities of those objects.
            return model == mb.model && view == mb.view;
        }
        
        return super.equals(o);
    }

/*****************************************************************************/

    public int hashCode()
    {
        return 31 * System.identityHashCode(model) + System.identityHashCode(view);
    }
}
