package com.zalritra.passwd;

/**
 * The change-password screen under the name the settings screens start it by.
 */
public class ChangePasswordActivity extends OPChangePasswordActivity {
}
