package de.mirorix.community;

import android.content.Context;

import de.mirorix.fragments.BaseFragment;

/**
 * Base of the community screens: holds the hosting activity as CommunityActionListener while the
 * fragment is attached (null otherwise). Both fields name the same listener.
 */
public class CommunityBaseFragment extends BaseFragment
{
	protected CommunityActionListener listener;
	protected CommunityActionListener communityListener;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			listener = (CommunityActionListener) context;
		}
		catch (ClassCastException e)
		{
			// Rethrown with the host named, so the error shows which activity lacks the interface.
			throw new ClassCastException(context.toString() + " must implement ICommunityListener");
		}
		// Alias of listener. onAttach and onDetach keep both in step.
		communityListener = listener;
	}

	@Override
	public void onDetach()
	{
		// Cleared so the fragment holds no reference to the old activity.
		listener = null;
		communityListener = null;
		super.onDetach();
	}
}
