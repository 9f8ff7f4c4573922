package com.zalritra.delivery;


/** Placeholder until issue 6 writes this screen: shows the extras it was started with. */
public class UpdatePodSlimActivity extends ExtrasPlaceholderActivity {
}
