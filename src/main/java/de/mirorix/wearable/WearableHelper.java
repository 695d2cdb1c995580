package de.mirorix.wearable;

/**
 * The wearable link as the track recorder uses it (see WearableConnection).
 */
public class WearableHelper extends WearableConnection
{
	/**
	 * Apart from WearableConnection.getInstance(): this is a second connection with its own link
	 * and user count.
	 */
	private static WearableHelper instance;

	private WearableHelper()
	{
	}

	public static synchronized WearableHelper getInstance()
	{
		if (instance == null)
		{
			instance = new WearableHelper();
		}
		return instance;
	}
}
