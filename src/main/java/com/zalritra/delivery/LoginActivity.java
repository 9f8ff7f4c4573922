package com.zalritra.delivery;


/** Placeholder until issue 12 writes this screen: shows the extras it was started with. */
public class LoginActivity extends ExtrasPlaceholderActivity {
}
