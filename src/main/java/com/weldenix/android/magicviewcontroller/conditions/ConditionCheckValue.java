/*
 * Result of one condition check: checked tells whether the condition reached a decision, and valid
 * only means something when checked is true; both start false.
 */
package com.weldenix.android.magicviewcontroller.conditions;

public class ConditionCheckValue {
    private boolean valid;
    private boolean checked;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
