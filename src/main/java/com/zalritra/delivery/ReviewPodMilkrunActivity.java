package com.zalritra.delivery;


/** Placeholder until issue 5 writes this screen: shows the extras it was started with. */
public class ReviewPodMilkrunActivity extends ExtrasPlaceholderActivity {
}
