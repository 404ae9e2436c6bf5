/*
 * Keeps one shared object that drives a TextEditor's periodic cursorUpdate method through a
 * MethodPoller. The constructor registers that object with the session's MCO container.
 * getInstance creates it once and afterwards only points it at the new editor. setActive starts or
 * cancels the poller. unload cancels it and clears the shared instance, so the next getInstance
 * builds a fresh one.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.mco.AbstractMco;

public class CursorUpdateMco extends AbstractMco {
    private static CursorUpdateMco instance = null;

    private TextEditor editor;

    private MethodPoller cursorTimer;

    public static CursorUpdateMco getInstance(TextEditor editor) {
        if (instance == null) {
            instance = new CursorUpdateMco(editor);
        } else {
             // Switching editors cancels any running poller, which was bound to the previous
             // editor; setActive(true) must be called again to restart polling.
             instance.setSession2(editor);
        }

        return instance;
    }

    /**
     * Instantiates this MCO class and registers it with the session
     */
    public CursorUpdateMco(TextEditor editor) {
        this.editor = editor;
        instance = this;
        ((ClientSessionImpl) this.editor.host.getContext().getSession()).getMcoContainer().addMco(null, instance);
    }

    public void setSession2(TextEditor editor) {
        this.editor = editor;

        // Reset the cursor timer
        if (cursorTimer != null) {
            stopTimer();
        }
    }

    /**
     * Starts or stops the cursor timer.
     */
    public void setActive(boolean active) {
        if (active) {
            // Start the cursor timer
            if (cursorTimer == null) {
                startTimer();
            }
        } else {
            // Stop the cursor timer
            if (cursorTimer != null) {
               stopTimer();
            }
        }
    }

    /**
     * Overrides unload
     */
    public void unload() {
        if (cursorTimer != null) {
             stopTimer();
        }
        editor = null;

        instance = null;
    }

    private void startTimer() {
        try {
            ScheduledCall schedule = new ScheduledCall();
            schedule.setDuration(600L);
            // If the editor lacks cursorUpdate, the exception is printed and cursorTimer stays
            // null, so a later setActive(true) tries again.
            this.cursorTimer = new MethodPoller(editor, "cursorUpdate", null, schedule);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private void stopTimer() {
         cursorTimer.cancel();
         cursorTimer = null;
    }
}
