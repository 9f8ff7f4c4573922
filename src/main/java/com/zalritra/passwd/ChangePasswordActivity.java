package com.zalritra.passwd;

/**
 * The name the settings screens open the password change under; the screen is OPChangePasswordActivity.
 */
public class ChangePasswordActivity extends OPChangePasswordActivity {
}
