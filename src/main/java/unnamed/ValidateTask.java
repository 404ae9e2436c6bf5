package unnamed;

import java.awt.Component;

// Validates a component while holding the AWT tree lock.

final class ValidateTask implements Runnable
{
    private Component component;
    ValidateTask(Component component)
    {
        this.component = component;
    }
    
    public void run()
    {
        synchronized ( component.getTreeLock() )
        {
            component.validate();
        }
    }
}
