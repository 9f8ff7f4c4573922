package com.zalritra.bean;

/**
 * A reported-problem reason as a row of the report form, ticked or not.
 */
public class ShipmentException {

    private final OPExceptionReason reason;
    private boolean checked;

    public ShipmentException(OPExceptionReason opExceptionReason) {
        this.reason = opExceptionReason;
    }

    public String getDescription() {
        // Reads through the reason, so a null reason fails here with NullPointerException, not at
        // construction.
        return reason.getDescription();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
