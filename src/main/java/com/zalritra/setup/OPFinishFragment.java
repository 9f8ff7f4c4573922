/*
 * Shows the last page of account setup and, on done, marks setup as finished and starts the next
 * activity. It reads three arguments set by OPCodeFragment: message for the status label,
 * isBackground to choose GpsOnlyActivity over MainTabActivity, and the presence of
 * editPhoneNumber, which reveals a merge-or-clean choice for existing shipments. A shared click
 * listener keeps the two radio buttons opposite and mirrors the choice in cleanShipment. In the
 * change-number flow with clean chosen, cleanUpUserStorage stops the running services and resets
 * the queue and shipment tables before the hand-off.
 */
package com.zalritra.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritra.blue.OPSensorService;
import com.zalritra.delivery.GpsOnlyActivity;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.TimerService;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;

//a finish page of "account setup". will let the user know how shipments should be handled when changing account
//if there's changing account to begin with
public class OPFinishFragment extends Fragment {

    private TextView stepLabel;
    private TextView congratLabel;
    private TextView statusLabel;
    private TextView loadingLabel;
    private ProgressBar progressBar;
    private RelativeLayout progressLayout;
    private LinearLayout existingShipmentLayout;
    private LinearLayout mergeShipmentLayout;
    private TextView mergeShipmentLabel;
    private RadioButton mergeShipmentRadio;
    private LinearLayout cleanShipmentLayout;
    private TextView cleanShipmentLabel;
    private RadioButton cleanShipmentRadio;    
    private Button continueButton;
    private TextView welcomeLabel;
    private TextView existingShipmentLabel;

    /**
     * Starts true to match cleanShipmentRadio being checked in onCreateView; only clickListener
     * changes it, and only the done handler in the editPhoneNumber flow reads it.
     */
    private boolean cleanShipment = true; // default to clean shipment i.e. clean up shipment table

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_finish_setup, container, false);

        // get all the required views that we need to control during flow
        welcomeLabel = (TextView) rootView.findViewById(R.id.welcome_label);
        welcomeLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("welcome_to_op_label"));
        stepLabel = (TextView) rootView.findViewById(R.id.step_label);
        stepLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("acc_setup_completed_label"));
        congratLabel = (TextView) rootView.findViewById(R.id.congratulation_label);
        congratLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("congrat_label"));

        statusLabel = (TextView) rootView.findViewById(R.id.setup_status_label);
        // The status text comes from the message argument, which OPCodeFragment fills with the
        // localized setup-done label.
        statusLabel.setText(getArguments().getString("message"));

        progressBar = (ProgressBar) rootView.findViewById(R.id.lang_progress_bar);
        progressBar.setVisibility(View.GONE);

        loadingLabel = (TextView) rootView.findViewById(R.id.loading_label);
        loadingLabel.setVisibility(View.GONE);

        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressLayout.setVisibility(View.GONE);

        existingShipmentLayout = (LinearLayout) rootView.findViewById(R.id.existing_shipment_layout);
        existingShipmentLabel = (TextView) rootView.findViewById(R.id.existing_shipment_label);

        mergeShipmentLayout = (LinearLayout) rootView.findViewById(R.id.merge_shipment_layout);
        mergeShipmentLabel = (TextView) rootView.findViewById(R.id.merge_shipment_label);
        mergeShipmentRadio = (RadioButton) rootView.findViewById(R.id.merge_shipment_radio);
        // Row layout, label and radio of each option share one listener, so a tap anywhere on the
        // row picks it.
        mergeShipmentLayout.setOnClickListener(clickListener);
        mergeShipmentLabel.setOnClickListener(clickListener);
        mergeShipmentRadio.setOnClickListener(clickListener);

        cleanShipmentLayout = (LinearLayout) rootView.findViewById(R.id.clean_shipment_layout);
        cleanShipmentLabel = (TextView) rootView.findViewById(R.id.clean_shipment_label);
        cleanShipmentRadio = (RadioButton) rootView.findViewById(R.id.clean_shipment_radio);
        cleanShipmentLayout.setOnClickListener(clickListener);
        cleanShipmentLabel.setOnClickListener(clickListener);
        cleanShipmentRadio.setOnClickListener(clickListener);

        existingShipmentLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("existing_shipment_label"));
        mergeShipmentLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("merge_shipment_label"));

        cleanShipmentLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("clean_shipment_label"));
        cleanShipmentRadio.setChecked(true);

        // The shipment choice is shown only when editPhoneNumber is present, which OPCodeFragment
        // forwards only in the change-number flow.
        if (getArguments() != null && getArguments().containsKey("editPhoneNumber")) {
            existingShipmentLayout.setVisibility(View.VISIBLE);
        } else {
            existingShipmentLayout.setVisibility(View.GONE);
        }

        // set up on click listener to continue to next and final stage of account set up
        // if this is the context of change of account setup, may clean up shipment table
        continueButton = (Button) rootView.findViewById(R.id.continue_button);
        continueButton.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("done_button"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // set the value of account_setup_done, so next startup, the app will go to main page instead of this
                ShareDataUtils.setSharedBooleanData(getContext(), "InsightSCSSP", "account_setup_done", true);

                // if this is the context of change of account setup, clean up shipment table when the user chose to
                if (getArguments() != null && getArguments().containsKey("editPhoneNumber")) {

                    // Cleanup finishes before the next activity starts, so the services are
                    // stopped and tables reset first.
                    if (cleanShipment) {
                        cleanUpUserStorage();
                    }

                    Intent goToMainActivity;
                    // getBoolean returns false when isBackground is missing, so MainTabActivity is
                    // the default target.
                    if (getArguments().getBoolean("isBackground")) {
                        goToMainActivity = new Intent(getContext(), GpsOnlyActivity.class);
                    } else {
                        goToMainActivity = new Intent(getContext(), MainTabActivity.class);
                    }

                    getActivity().startActivity(goToMainActivity);
                    // Finishing the host activity ends the setup screens along with it,
                    // OPCodeFragment on the back stack included.
                    getActivity().finish();
                } else {
                    // Same launch as the branch above, with no cleanup step.
                    Intent goToMainActivity;
                    if (getArguments().getBoolean("isBackground")) {
                        goToMainActivity = new Intent(getContext(), GpsOnlyActivity.class);
                    } else {
                        goToMainActivity = new Intent(getContext(), MainTabActivity.class);
                    }
                    getActivity().startActivity(goToMainActivity);
                    getActivity().finish();
                }

            }
        });

        return rootView;
    }

    /**
     * Any of the three merge views checks merge, unchecks clean and sets cleanShipment false; any
     * of the three clean views does the reverse. Both radios are set on every tap, so exactly one
     * stays checked.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.merge_shipment_layout:
                case R.id.merge_shipment_radio:
                case R.id.merge_shipment_label:
                    mergeShipmentRadio.setChecked(true);
                    cleanShipmentRadio.setChecked(false);

                    cleanShipment = false;

                    break;
                case R.id.clean_shipment_layout:
                case R.id.clean_shipment_radio:
                case R.id.clean_shipment_label:
                    mergeShipmentRadio.setChecked(false);
                    cleanShipmentRadio.setChecked(true);

                    cleanShipment = true;
                    break;
            }
        }
    };

    // method to clean up tables and stop all ongoing processes when user is changing the account
    // basically, cleaning up old user data
    private void cleanUpUserStorage() {

        // stop timer service if it's running
        if (TimerService.getInstance() != null) {
            TimerService.getInstance().stopLocationService();
            TimerService.getInstance().stopSelf();
        }

        // The sensor service is stopped the same way, only when an instance exists.
        if (OPSensorService.getInstance() != null) {
            OPSensorService.getInstance().stopSensorService();
        }

        // clear all data in shipment and queue table
        OPDatabaseHandler db = OPDatabaseHandler.getInstance(getContext());

        // Runs last, after both services have been told to stop, and resets the queue and shipment
        // tables for the new account.
        db.resetQueueAndShipmentTable();
    }

}
