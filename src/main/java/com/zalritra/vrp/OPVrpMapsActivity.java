package com.zalritra.vrp;

import com.zalritra.delivery.ExtrasPlaceholderActivity;
/** Placeholder until issue 5 writes this screen: shows the extras it was started with. */
public class OPVrpMapsActivity extends ExtrasPlaceholderActivity {
}
