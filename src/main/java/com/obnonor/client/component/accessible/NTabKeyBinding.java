package com.obnonor.client.component.accessible;

/**
 * The access key of a tab, bound like a button's.
 */
class NTabKeyBinding extends NButtonKeyBinding
{
    NTabKeyBinding(char key)
    {
        // Same single Alt+key binding as a button; only the type differs.
        super(key);
    }
}
