/*
 * Carries the two hydra switches, Sonic and JS injection, in an object that cannot change after it
 * is built. It is created only through Builder, whose defaults are Sonic off and JS injection on;
 * getDefaultConfig returns exactly those defaults. As a Parcelable it can travel in an Intent, as
 * Hydra.loadUrl does with the "config" extra.
 */
package com.iflytek.hydra.framework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Desc: Configuration for hydra.
 */

public class HydraConfig implements Parcelable {

    private boolean enableSonic;
    private boolean enableJsInject;

    public boolean isEnableSonic() {
        return enableSonic;
    }

    public boolean isEnableJsInject() {
        return enableJsInject;
    }

    private HydraConfig(Builder builder) {
        this.enableSonic = builder.enableSonic;
        this.enableJsInject = builder.enableJsInject;
    }

    public static HydraConfig getDefaultConfig() {
        return new HydraConfig.Builder().build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One byte per flag in a fixed order; createFromParcel reads the bytes back in the same
        // order, so any new field must be added to both at the same position.
        dest.writeByte(this.enableSonic ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enableJsInject ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<HydraConfig> CREATOR = new Parcelable.Creator<HydraConfig>() {
        @Override
        public HydraConfig createFromParcel(Parcel source) {
            // Rebuilt through Builder, so a flag not read here would fall back to its Builder
            // default.
            return new HydraConfig.Builder()
                    .enableSonic(source.readByte() != 0)
                    .enableJsInject(source.readByte() != 0)
                    .build();
        }

        @Override
        public HydraConfig[] newArray(int size) {
            return new HydraConfig[size];
        }
    };

    public static class Builder {
        private boolean enableSonic;
        /**
         * Defaults to true, unlike enableSonic, so a plain build() has JS injection on.
         */
        private boolean enableJsInject = true;

        public Builder enableSonic(boolean enableSonic) {
            this.enableSonic = enableSonic;
            return this;
        }

        public Builder enableJsInject(boolean enableJsInject) {
            this.enableJsInject = enableJsInject;
            return this;
        }

        public HydraConfig build() {
            return new HydraConfig(this);
        }
    }
}
