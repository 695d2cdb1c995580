/*
 * Wraps a photo selection fragment with a confirm button and returns the chosen images to the host
 * activity. On first creation it forwards the "images" and "showSourceInfo" arguments to a child
 * PhotoSelectionFragment tagged "PhotoFragment". The button finds that child by its tag and passes
 * its selected images to the host's PhotoSelectionListener, which onAttach requires.
 */
package de.mirorix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.images.ShortcomingsImages;

public class PhotoSelectionConfirmFragment extends Fragment {

    private PhotoSelectionListener photoListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.photo_selection_confirm_fragment, container, false);
        final Button photoConfirmButton = (Button) contentView.findViewById(R.id.photo_selection_confirm_button);
        photoConfirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clicks do nothing while the fragment is detached and no listener is set.
                if (photoListener != null) {
                    // The lookup relies on the tag used in the transaction below.
                    final PhotoSelectionFragment fragment = (PhotoSelectionFragment) getChildFragmentManager().findFragmentByTag("PhotoFragment");
                    photoListener.onPhotosConfirmed(fragment.getSelectedImages());
                }
            }
        });
        // After a restore the child fragment manager brings the tagged child back, so it is added
        // only when there is no saved state.
        if (savedInstanceState == null) {
            final PhotoSelectionFragment photoSelectionFragment = new PhotoSelectionFragment();
            if (getArguments() != null) {
                final Bundle bundle = new Bundle();
                bundle.putParcelable("images", getArguments().getParcelable("images"));
                bundle.putParcelable("showSourceInfo", getArguments().getParcelable("showSourceInfo"));
                photoSelectionFragment.setArguments(bundle);
            }
            getChildFragmentManager().beginTransaction().replace(R.id.photo_selection_fragment_container, photoSelectionFragment, "PhotoFragment")
                    .commit();
        }
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.photoListener = (PhotoSelectionListener) context;
        } catch (ClassCastException e) {
            // A host that does not implement the listener fails at attach time, not at the first
            // click.
            throw new ClassCastException(context.toString() + " must implement IPhotoSelectionListener");
        }
    }

    @Override
    public void onDetach() {
        this.photoListener = null;
        super.onDetach();
    }

    public interface PhotoSelectionListener {

        void onPhotosConfirmed(ShortcomingsImages shortcomingsImages);
    }
}
