package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Fabric crash-report service (not served): it keeps the kits it is given and
 * reports nothing anywhere.
 */
public final class Fabric {
    private static Fabric singleton;
    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, Kit... kits) {
        this.context = context;
        this.kits = Arrays.asList(kits);
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            // Unlike Fabric, kits never get started.
            singleton = new Fabric(context.getApplicationContext(), kits);
        }
        return singleton;
    }
}
