/*
 * Terms screen shown before a PDF download. Its read, accept and cancel buttons forward to the
 * host activity, which must implement GeneralTermsListener. The listener is held only between
 * onAttach and onDetach.
 */
package de.mirorix.share;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.outdooractive.framework.views.ListButton;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.GeneralTermsFragment;

public class PdfGeneralTermsFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; it is null whenever the fragment is detached.
     */
    private GeneralTermsListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_general_terms, container, false);

        ListButton readTermsButton = (ListButton) view.findViewById(R.id.read_general_terms_button);
        readTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that arrives while the fragment is detached is dropped.
                if (listener != null) {
                    // The read button uses onLayerChanged; the host responds by showing the full
                    // terms.
                    listener.onLayerChanged();
                }
            }
        });

        ListButton acceptTermsButton = (ListButton) view.findViewById(R.id.accept_general_terms_button);
        acceptTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // onGeneralTermsAccepted is inherited from
                    // GeneralTermsFragment.GeneralTermsListener.
                    listener.onGeneralTermsAccepted();
                }
            }
        });

        ListButton cancelTermsButton = (ListButton) view.findViewById(R.id.cancel_general_terms_button);
        cancelTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelTermsClicked();
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // An unsuitable host fails at attach time rather than at the first click.
            listener = (GeneralTermsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IPdfGeneralTermsListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Adds the read and cancel callbacks to the accept callback of the inherited listener.
     */
    public interface GeneralTermsListener extends GeneralTermsFragment.GeneralTermsListener {
        void onLayerChanged();

        void onCancelTermsClicked();
    }
}
