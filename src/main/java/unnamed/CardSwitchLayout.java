/*
 * A CardLayout that remembers the last card name passed to showCard and shows it on the container
 * given through setContainer. If a component is added later under that name, it is shown at once,
 * so a card can be chosen before its component exists.
 */
package unnamed;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;

public class CardSwitchLayout extends CardLayout implements ContainerAware
{
    private String currentCard;

    private Container container;

    public void setContainer(Container container)
    {
        this.container = container;
    }

    public void showCard(String card)
    {
        currentCard = card;
        // Any exception from show is swallowed, but currentCard stays recorded, so the card can
        // still be shown when a matching component is added.
        try {
            show(container, card);
        }
        catch (Exception exception) {
        }
    }

    public void addLayoutComponent(String name, Component component)
    {
        super.addLayoutComponent(name, component);

        if (currentCard == null) {
            return;
        }
        if (name == null) {
            return;
        }
        // Only the remembered card reacts here; components added under other names stay hidden as
        // usual for a CardLayout.
        if (name.equals(currentCard)) {
            showCard(name);
            return;
        }
    }
}
