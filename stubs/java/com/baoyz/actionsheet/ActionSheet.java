/*
 * STAND-IN for the ActionSheet library (com.baoyz.actionsheet, not served): only the listener
 * type the app implements (OPFiatWalletActivity). The app never builds or shows a sheet, so the
 * sheet itself carries nothing.
 */
package com.baoyz.actionsheet;

public class ActionSheet {

    /** Told which option of a sheet was picked, and when the sheet closes. */
    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }
}
