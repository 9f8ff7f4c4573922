package com.zalritra.delivery;

/**
 * Placeholder until issue 5 merges UpdatePodMilkrunActivity (its first-commit pieces stay excluded
 * here): a package-private class under that name, so MainFragment compiles. Delete this file
 * when the real class comes into the build.
 */
class UpdatePodMilkrunActivity extends ExtrasPlaceholderActivity {
}
