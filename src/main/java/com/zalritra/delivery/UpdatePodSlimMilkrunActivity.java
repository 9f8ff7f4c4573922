package com.zalritra.delivery;

/** The milk-run proof-of-delivery screen under the name the list's slim layout starts it by. */
public class UpdatePodSlimMilkrunActivity extends UpdatePodMilkrunActivity {
}
