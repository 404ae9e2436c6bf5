/*
 * Bundles an NButton with its enabled flag, width, height and label. The constructor sets all five
 * fields and only getters follow, so none of them is reassigned afterwards.
 */
package unnamed;

import com.obnonor.client.component.NButton;

class TabButtonInfo
{
	private boolean enabled;
	private int width;
	private int height;
	private NButton button;
	private String label;

	TabButtonInfo(NButton button, boolean enabled, int width, int height, String label) {
		this.button = button;
		this.enabled = enabled;
		this.width = width;
		this.height = height;
		this.label = label;
	}

	boolean isEnabled() {
		return enabled;
	}

	NButton getButton() {
		return button;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	String getLabel() {
		return label;
	}

}
