package unnamed;

/**
 * Pairs a model node with its view.
 */
public class ModelBinding
{
    public TreeNode model;
    public ConfigurableControl view;

/*****************************************************************************/

    public ModelBinding(TreeNode model, ConfigurableControl view)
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
            // is not overridden.
            return model == mb.model && view == mb.view;
        }
        
        return super.equals(o);
    }
}
