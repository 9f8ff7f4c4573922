/*
 * Handles the auto-refresh spinner, whose positions mean Server (0), a user-chosen number of
 * minutes (1) and Off (2). Choosing 0 or 2 stores the mode in OPSettingInfo, updates the minutes
 * label and tells the callback. Choosing 1 opens a dialog that stores minutes only when OK is
 * pressed with a value from 1 to 60; invalid input or Cancel puts the spinner back on the position
 * of the stored mode. The mInitialisation flag lets the first selection, made while the spinner is
 * set up, update the label without calling the callback or opening the dialog.
 */
package com.zalritra.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.lang.OPLanguageHandler;

public class OPRefreshFrequencySpinnerListener implements AdapterView.OnItemSelectedListener{

    private Context mContext;
    private TextView mAutoRefreshLabel;
    private Spinner mAutoRefreshSpinner;
    /**
     * True while the initial selection is being applied. Each handled selection clears it, so only
     * the first event is treated as set-up.
     */
    private boolean mInitialisation = false;

    private OPRefreshFrequencySettingInterface mCallback = null;

    public OPRefreshFrequencySpinnerListener(Context context, TextView autoRefreshLabel, Spinner autoRefreshSpinner, boolean initialisation, OPRefreshFrequencySettingInterface callback){

        mContext = context;
        mAutoRefreshLabel = autoRefreshLabel;
        mAutoRefreshSpinner = autoRefreshSpinner;
        mInitialisation = initialisation;
        mCallback = callback;
    }

    /**
     * Lets the owner mark the next selection as set-up again before changing the spinner in code.
     */
    public void setInitialisation(boolean stillInitialising){

            mInitialisation = stillInitialising;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)

        switch (position){
            case 0:
                OPSettingInfo.setAutoRefresh(mContext, "Server");
                OPSettingInfo.setAutoRefreshStored(mContext, true);

                // Label update
                String refreshServer = OPSettingInfo.getRefreshSeconds(mContext);
                // With no server interval stored, 300 seconds is assumed.
                if(refreshServer == null
                        || refreshServer.equals("")){
                    refreshServer = String.valueOf(300);
                }
                int dur = 0;
                // Seconds become whole minutes by integer division: 300 gives 5, 90 gives 1 and 30
                // gives 0.
                dur = Integer.parseInt(refreshServer) / 60;

                String unit = "";
                // The singular unit is used only for exactly one minute, so the label reads "5
                // minutes" or "1 minute".
                if(String.valueOf(dur).equals("1"))
                {
                    unit = OPLanguageHandler.getInstance(mContext).getStringValue("text_minute");
                }else{
                    unit = OPLanguageHandler.getInstance(mContext).getStringValue("text_minutes");
                }

                mAutoRefreshLabel.setText(String.valueOf(dur) + " " + unit);
                mAutoRefreshLabel.setVisibility(View.VISIBLE);

                // The callback runs only for user choices, not for the set-up selection.
                if(!mInitialisation){
                    mCallback.onRefreshFrequencySettingStored();
                }
                mInitialisation = false;

                break;
            case 1:
                // During set-up the stored On mode is only being shown, so no dialog opens and
                // nothing is stored.
                if(mInitialisation){
                    mInitialisation = false;
                    break;
                }
                // Nothing is stored here; the dialog's buttons decide the outcome.
                showDialog();
                break;
            case 2:
                OPSettingInfo.setAutoRefresh(mContext, "Off");
                OPSettingInfo.setAutoRefreshStored(mContext, true);
                // Off has no interval, so the label is hidden.
                mAutoRefreshLabel.setVisibility(View.GONE);

                if(!mInitialisation){
                    mCallback.onRefreshFrequencySettingStored();
                }
                mInitialisation = false;
                break;
            // Any other position is handled like Server.
            default:
                OPSettingInfo.setAutoRefresh(mContext, "Server");
                OPSettingInfo.setAutoRefreshStored(mContext, true);

                // Label update
                String refreshServerDefault = OPSettingInfo.getRefreshSeconds(mContext);
                if(refreshServerDefault == null
                        || refreshServerDefault.equals("")){
                    refreshServerDefault = String.valueOf(300);
                }
                int durDefault = 0;
                durDefault = Integer.parseInt(refreshServerDefault) / 60;

                String unitDefault = "";
                if(String.valueOf(durDefault).equals("1"))
                {
                    unitDefault = OPLanguageHandler.getInstance(mContext).getStringValue("text_minute");
                }else{
                    unitDefault = OPLanguageHandler.getInstance(mContext).getStringValue("text_minutes");
                }
                mAutoRefreshLabel.setText(String.valueOf(durDefault) + " " + unitDefault);
                mAutoRefreshLabel.setVisibility(View.VISIBLE);

                if(!mInitialisation){
                    mCallback.onRefreshFrequencySettingStored();
                }
                mInitialisation = false;

                break;
        }
    }

    /**
     * Builds the minutes dialog, prefilled with the stored On value and falling back to 5.
     */
    private void showDialog(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        String title = OPLanguageHandler.getInstance(mContext).getStringValue("dialog_auto_refresh_title");
        String message = OPLanguageHandler.getInstance(mContext).getStringValue("dialog_auto_refresh_message");

        String autoRefreshOnPreference = OPSettingInfo.getAutoRefreshOnValue(mContext);

        if(autoRefreshOnPreference.equals("")){
            autoRefreshOnPreference = "5";
        }

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        final EditText input = new EditText(mContext);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The four numbers are the left, top, right and bottom spacing around the input field.
        alertDialog.setView(input, 60, 8, 60, 8);

        input.setText(autoRefreshOnPreference);

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Empty input only shows a toast and leaves the spinner where it is.
                        if(input.getText().toString().equals("")){

                            Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext).getStringValue("toast_invalid_auto_refresh"), Toast.LENGTH_LONG).show();
                        }else if(isOutOfRange(input.getText().toString())){

                            Toast.makeText(mContext, OPLanguageHandler.getInstance(mContext).getStringValue("toast_invalid_auto_refresh"), Toast.LENGTH_LONG).show();

                            // restore the spinner to the stored auto refresh setting
                            String oldAutoRefreshSetting = OPSettingInfo.getAutoRefresh(mContext);
                            // Maps the stored mode back to its position: On to 1, Server to 0, Off
                            // to 2 and anything else to 0. Moving the spinner off position 1 lets
                            // onItemSelected run for the restored position. That call stores the
                            // mode again and calls the callback.
                            if(oldAutoRefreshSetting.equals("")){

                                mAutoRefreshSpinner.setSelection(0);

                            }else{

                                switch (oldAutoRefreshSetting){

                                    case "On":

                                        mAutoRefreshSpinner.setSelection(1);
                                        break;

                                    case "Server":

                                        mAutoRefreshSpinner.setSelection(0);
                                        break;

                                    case "Off":

                                        mAutoRefreshSpinner.setSelection(2);
                                        break;

                                    default:

                                        mAutoRefreshSpinner.setSelection(0);
                                        break;
                                }
                            }

                        }else{
                            // The minutes, the On mode and the stored flag are all written before
                            // the callback runs, so it sees the new setting.
                            OPSettingInfo.setAutoRefreshOnValue(mContext, input.getText().toString());
                            OPSettingInfo.setAutoRefresh(mContext, "On");
                            OPSettingInfo.setAutoRefreshStored(mContext, true);
                            mCallback.onRefreshFrequencySettingStored();

                            String unitText = "";
                            // The singular unit is used only when the text is exactly "1".
                            if(input.getText().toString().equals("1"))
                            {
                                unitText = OPLanguageHandler.getInstance(mContext).getStringValue("text_minute");

                            }else{
                                unitText = OPLanguageHandler.getInstance(mContext).getStringValue("text_minutes");
                            }

                            // The label shows the text as typed, for example "15 minutes".
                            mAutoRefreshLabel.setText(input.getText().toString() + " " + unitText);
                        }
                    }
                });

        alertDialog.setNegativeButton(OPLanguageHandler.getInstance(mContext).getStringValue("button_cancel"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        //before negative: check old auto refresh value
                        String oldAutoRefreshSetting = OPSettingInfo.getAutoRefresh(mContext);
                        // Cancel restores the spinner with the same mapping as invalid input, so
                        // the stored setting stays in force.
                        if(oldAutoRefreshSetting.equals("")){

                            mAutoRefreshSpinner.setSelection(0);

                        }else{

                            switch (oldAutoRefreshSetting){

                                case "On":

                                    mAutoRefreshSpinner.setSelection(1);
                                    break;

                                case "Server":

                                    mAutoRefreshSpinner.setSelection(0);
                                    break;

                                case "Off":

                                    mAutoRefreshSpinner.setSelection(2);
                                    break;

                                default:

                                    mAutoRefreshSpinner.setSelection(0);
                                    break;
                            }
                        }
                    }
                });

        alertDialog.show();
    }

    /**
     * Accepts whole numbers from 1 to 60 inclusive: "0" and "61" are out of range, and "60" is in
     * range. Text that parseInt rejects, such as "1.5" or a number beyond int range, also counts
     * as out of range.
     */
    private static boolean isOutOfRange(String text){
        try{
            int value = Integer.parseInt(text);
            return value < 1 || value > 60;
        }catch(NumberFormatException e){
            return true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Implemented by the owner to react once a refresh setting has been saved.
     */
    public interface OPRefreshFrequencySettingInterface{

        public void onRefreshFrequencySettingStored();
    }
}
