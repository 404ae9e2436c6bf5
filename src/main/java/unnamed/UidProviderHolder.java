package unnamed;

import com.obnonor.util.UidProvider;

/**
 * Interface for object that can provide a UidProvider
 */
public interface UidProviderHolder {
	/**
	 * Supplies the uid provider of the holder.
	 */
	public UidProvider getUidProvider();
}
