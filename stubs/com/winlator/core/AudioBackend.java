// Stand-in for the engine's audio backends; ids are the values a container stores as audioDriver.
package com.winlator.core;

public enum AudioBackend {
    DIRECT_AUDIO("directaudio", "Direct Audio"),
    ALSA("alsa", "ALSA"),
    ALSA_REFLECTOR("alsa-reflector", "ALSA Reflector"),
    PULSE_AUDIO("pulseaudio", "PulseAudio");

    private final String id;
    private final String title;

    AudioBackend(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getTitle() {
        return title;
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
