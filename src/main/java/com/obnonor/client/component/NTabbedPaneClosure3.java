package com.obnonor.client.component;

/**
 * Enables each scroll button only while a tab lies out of view in its direction.
 */
class NTabbedPaneClosure3 implements Runnable
{
    private final NTabbedPane.ResizeListener resizeListener;

    NTabbedPaneClosure3(NTabbedPane.ResizeListener resizeListener)
    {
        this.resizeListener = resizeListener;
    }

    public void run()
    {
        // false asks for the first hidden tab in the left direction and true in the right; each
        // button is enabled only when such a tab exists.
        boolean lBtnEnabled = resizeListener.tabbedPane.getFirstInvisibleTab(false) != null;
        boolean rBtnEnabled = resizeListener.tabbedPane.getFirstInvisibleTab(true) != null;

        resizeListener.tabbedPane._scrollLeftButton.setEnabled(lBtnEnabled);
        resizeListener.tabbedPane._scrollRightButton.setEnabled(rBtnEnabled);
    }
}
