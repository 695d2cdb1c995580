package de.mirorix.fragments;

/**
 * A fragment that opens dialogs (list dialogs, pickers) for its own input fields; the dialogs are
 * shown through the host activity ({@link #showDialog}) or as child fragments, so their answers
 * come back to this fragment.
 */
public class DialogHostFragment extends BaseFragment
{
}
