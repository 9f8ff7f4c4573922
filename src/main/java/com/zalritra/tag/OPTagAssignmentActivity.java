package com.zalritra.tag;

import com.zalritra.delivery.ExtrasPlaceholderActivity;
/** Placeholder until issue 6 writes this screen: shows the extras it was started with. */
public class OPTagAssignmentActivity extends ExtrasPlaceholderActivity {
}
