/*
 * An ImageProducer whose image can be swapped at any time. Each consumer is wrapped in a
 * ConsumerEntry, and whenever an image is set or a consumer is added, every entry is attached to
 * the current image. Duplicate consumers are ignored. Removing a consumer also detaches its entry
 * from the image's own producer. While no image is set, nothing is attached. All public methods
 * lock the same instance.
 */
package unnamed;

import java.awt.Image;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Vector;

public class ImageSource implements ImageProducer {

    private Image source = null;

    private Vector consumers = new Vector();   // Add multiple consumers

    public ImageSource() { }

    public synchronized void addConsumer(ImageConsumer consumer) {
        if (!isConsumer(consumer)) {
            consumers.addElement(new ConsumerEntry(consumer, this, null));
            notifyConsumers();
        }
    }

    public synchronized boolean isConsumer(ImageConsumer consumer) {
        for (int i = 0; i < consumers.size(); i++) {
            ConsumerEntry consumerEntry =
                    (ConsumerEntry)consumers.elementAt(i);
            if (consumerEntry.wraps(consumer)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void removeConsumer(ImageConsumer consumer) {
        for (int i = 0; i < consumers.size(); i++) {
            ConsumerEntry consumerEntry =
                    (ConsumerEntry)consumers.elementAt(i);
            if (consumerEntry.wraps(consumer)) {
                consumers.removeElement(consumerEntry);
                // Stepping i back keeps the element that shifts into this slot from being skipped.
                i--;
                if (source != null) {
                    source.getSource().removeConsumer(consumerEntry);
                }
            }
        }
    }

    public synchronized void requestTopDownLeftRightResend(ImageConsumer consumer) { }

    /**
     * Starting production only registers the consumer, so one that is already registered gets no
     * new delivery.
     */
    public synchronized void startProduction(ImageConsumer consumer) {
        addConsumer(consumer);
    }

    private synchronized void notifyConsumers() {
        if (source != null) {
            for (int i = 0; i < consumers.size(); i++) {
                ConsumerEntry consumerEntry =
                        (ConsumerEntry)consumers.elementAt(i);
                consumerEntry.attach(source);
            }
        }
        return;
    }

    public synchronized void setImage(Image image) {
        source = image;
        notifyConsumers();
    }

} // end class ImageSource
