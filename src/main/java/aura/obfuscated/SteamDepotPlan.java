/*
 * Immutable value for one depot: id, keyAppId, manifestAppId and the manifest number. Equality,
 * hash and text form cover all four fields, and copy builds a new plan with any of them replaced.
 */
package aura.obfuscated;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One Steam depot and the app that owns its manifest. */
@StabilityInferred(parameters = 1)
public final class SteamDepotPlan {
    public final int id;
    public final int keyAppId;
    public final int manifestAppId;
    public final long manifest;

    public SteamDepotPlan(int id, int keyAppId, int manifestAppId, long manifest) {
        this.id = id;
        this.keyAppId = keyAppId;
        this.manifestAppId = manifestAppId;
        this.manifest = manifest;
    }

    /**
     * Fills each argument whose mask bit is set from plan: 1 is id, 2 is keyAppId, 4 is
     * manifestAppId and 8 is manifest. For example, mask 5 keeps id and manifestAppId from plan
     * and takes the passed keyAppId and manifest.
     */
    public static SteamDepotPlan copy$default(SteamDepotPlan plan, int id, int keyAppId, int manifestAppId, long manifest, int mask, Object marker) {
        if ((mask & 1) != 0) {
            id = plan.id;
        }
        if ((mask & 2) != 0) {
            keyAppId = plan.keyAppId;
        }
        if ((mask & 4) != 0) {
            manifestAppId = plan.manifestAppId;
        }
        if ((mask & 8) != 0) {
            manifest = plan.manifest;
        }
        return plan.copy(id, keyAppId, manifestAppId, manifest);
    }

    public int getId() {
        return id;
    }

    public int getKeyAppId() {
        return keyAppId;
    }

    public int getManifestAppId() {
        return manifestAppId;
    }

    public long getManifest() {
        return manifest;
    }

    /**
     * The getters ending in Value return the same fields as the plain getters above.
     */
    public long getManifestValue() {
        return manifest;
    }

    public int getManifestAppIdValue() {
        return manifestAppId;
    }

    public int getIdValue() {
        return id;
    }

    public int getKeyAppIdValue() {
        return keyAppId;
    }

    @NotNull
    public SteamDepotPlan copy(int id, int keyAppId, int manifestAppId, long manifest) {
        return new SteamDepotPlan(id, keyAppId, manifestAppId, manifest);
    }

    @NotNull
    public String toString() {
        String text = "SteamDepotPlan(id=" +
                this.id +
                ", keyAppId=" +
                this.keyAppId +
                ", manifestAppId=" +
                this.manifestAppId +
                ", manifest=" +
                this.manifest +
                ')';

        return text;
    }

    public int hashCode() {
        // Combines the fields in declaration order with multiplier 31, so plans that are equal
        // under equals hash alike.
        int result = Integer.hashCode(this.id);
        result = result * 31 + Integer.hashCode(this.keyAppId);
        result = result * 31 + Integer.hashCode(this.manifestAppId);
        result = result * 31 + Long.hashCode(this.manifest);
        return result;
    }

    public boolean equals(@Nullable Object other) {
        if(this == other) {
            return true;
        } else if(!(other instanceof SteamDepotPlan)) {
            return false;
        } else {
            SteamDepotPlan plan = (SteamDepotPlan)other;
            // Compares fields one by one and returns false at the first difference. The manifest
            // is compared as a long.
            if(this.id != plan.id) {
                return false;
            } else if(this.keyAppId != plan.keyAppId) {
                return false;
            } else if(this.manifestAppId != plan.manifestAppId) {
                return false;
            } else if(this.manifest != plan.manifest) {
                return false;
            } else {
                return true;
            }
        }
    }
}
