// Stand-in for the engine's audio backends; ids are the values a container stores as audioDriver.
package com.winlator.core;

public enum AudioBackend {
    DIRECT_AUDIO("directaudio"),
    ALSA("alsa"),
    ALSA_REFLECTOR("alsa-reflector"),
    PULSE_AUDIO("pulseaudio");

    private final String id;

    AudioBackend(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Unknown ids fall back to DIRECT_AUDIO. */
    public static AudioBackend fromId(String id) {
        for (AudioBackend backend : values()) {
            if (backend.id.equals(id)) return backend;
        }
        return DIRECT_AUDIO;
    }
}
