package com.zalritra.delivery;

/** The same proof-of-delivery screen under the name some callers start. */
public class UpdatePodSlimActivity extends UpdatePodActivity {
}
