/*
 * Edits a new comment's rating, text and photos and hands the result to the host's CommentListener
 * through a send menu item. The CommentData comes from the arguments on first creation, or from
 * saved state after recreation, under "newcomment". Photo choice is delegated to a child
 * PhotoSelectionFragment tagged "PhotoFragment". getComment copies the current widget values into
 * the data object and serves both sending and state saving.
 */
package de.mirorix.community;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.outdooractive.framework.views.ContentView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.PhotoSelectionFragment;

public class NewCommentFragment extends Fragment
{
	private CommentListener actionListener;
	private CommentData     comment;
	private RatingBar       ratingBar;
	private EditText        descriptionEdit;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed so onCreateOptionsMenu is called and the send item appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ContentView contentView = ContentView.inflate(R.layout.fragment_new_comment, inflater, container);

		ratingBar = (RatingBar) contentView.findView(R.id.comment_rating_bar);
		descriptionEdit = contentView.findEditText(R.id.comment_description_edit);

		if (savedInstanceState != null)
		{
			// On recreation the child fragment manager restores the photo fragment itself, so only
			// the comment data is reloaded here.
			restoreComment(savedInstanceState);
		}
		else
		{
			restoreComment(getArguments());

			// Added only on first creation; getComment finds it again through the "PhotoFragment"
			// tag.
			Fragment photoFragment = new PhotoSelectionFragment();
			getChildFragmentManager().beginTransaction().replace(R.id.photo_selection_fragment_container, photoFragment, "PhotoFragment").commit();
		}

		return contentView.getRootView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.send_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i)
	{
		// Only the send item is consumed; any other item returns false so others can handle it.
		boolean b = true;

		switch (i.getItemId())
		{
			case R.id.send_menu_item:
			{
				actionListener.onSubmitComment(getComment());
				break;
			}
			default:
			{
				b = false;
			}
		}

		return b;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		saveComment(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns null when no comment was ever set. The rating is cut to an int, so 3.5 stars becomes
	 * 3. Photos are copied only while the photo fragment is resumed; otherwise the comment keeps
	 * its earlier selection.
	 */
	public CommentData getComment()
	{
		if (comment != null)
		{
			comment.setRating((int) ratingBar.getRating());
			comment.setText(descriptionEdit.getText().toString());

			PhotoSelectionFragment photoFragment = (PhotoSelectionFragment) getChildFragmentManager().findFragmentByTag("PhotoFragment");
			if (photoFragment != null && photoFragment.isResumed())
			{
				comment.setPhotoSelection(photoFragment.getImages());
			}
		}
		return comment;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			// The host context must implement CommentListener; otherwise attaching fails with a
			// ClassCastException.
			actionListener = (CommentListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement ICommentActionListener");
		}
	}

	@Override
	public void onDetach()
	{
		actionListener = null;
		super.onDetach();
	}

	/**
	 * Ignored when the views are not created yet or comment is null. A bundle without "newcomment"
	 * therefore leaves the comment null.
	 */
	public void setComment(CommentData comment)
	{
		if (descriptionEdit != null && comment != null)
		{
			this.comment = comment;
			ratingBar.setRating(this.comment.getRating());
			descriptionEdit.setText(this.comment.getText());
		}
	}

	private void saveComment(Bundle outState)
	{
		outState.putParcelable("newcomment", getComment());
	}

	private void restoreComment(Bundle state)
	{
		CommentData data = state.getParcelable("newcomment");
		setComment(data);
	}
}
