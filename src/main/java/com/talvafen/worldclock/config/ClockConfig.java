/*
 * Holds one clock's settings: its type, label, time zone, background-image flag and image data.
 * Instances are serialized as part of ConfigStore's list, and ClockType converts between the enum
 * and the display names the dialog's spinner works with.
 */
package com.talvafen.worldclock.config;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * The settings of one clock.
 */
public class ClockConfig implements Serializable {
    /**
     * A fixed version lets saved files load as long as the serialized fields stay compatible;
     * changing it makes existing files fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    // pixel side of a clock view and of a stored background image
    public static int imageSide = 200;
    // text size of the digital clock, in sp
    public static float clockTextSize = 32;

    /**
     * Constant order matters: values()[0] is the default type, and the tests select index 1 for
     * DIGITAL.
     */
    public enum ClockType {
        ANALOG("Analog"),
        DIGITAL("Digital");

        private final String displayName;

        ClockType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * The type whose display name is given, or null for an unknown name.
         */
        public static ClockType fromName(String displayName) {
            // Linear search that compares with equals on the constant's name, so a null or unknown
            // argument returns null instead of throwing; for example, "Sundial" gives null.
            for (ClockType type : values()) {
                if (type.displayName.equals(displayName)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Defaults to ANALOG, the first constant.
     */
    private ClockType type = ClockType.values()[0];
    private String description;
    /**
     * The default zone is captured when the object is created, not when it is read.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    private boolean useImage;
    /**
     * The test stores a picked image here as base64 and decodes it back into a PNG bitmap; it
     * stays null when no image is chosen.
     */
    private String base64Image;

    public ClockType getType() {
        return type;
    }

    public void setType(ClockType type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isUseImage() {
        return useImage;
    }

    public void setUseImage(boolean useImage) {
        this.useImage = useImage;
    }

    public String getBase64Image() {
        return base64Image;
    }

    public void setBase64Image(String base64Image) {
        this.base64Image = base64Image;
    }
}
