package unnamed;

public interface AdjustmentValueListener {
	public void adjustmentValueChanged(qv event);
}// AdjustmentValueListener
