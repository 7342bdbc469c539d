// Stand-in for the engine's wine container: a folder under the app's files (containers/<id>)
// holding the wine prefix (.wine) and its settings in container.json.
package com.winlator.container;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Container {
    /** A wine drive: its letter (without colon) and the host folder it maps. */
    public static final class Drive {
        public final String letter;
        public final String path;

        public Drive(String letter, String path) {
            this.letter = letter;
            this.path = path;
        }
    }

    private static final Pattern DRIVE = Pattern.compile("([A-Za-z]):(/.*?)(?=[A-Za-z]:/|$)");

    private final int id;
    private final File rootDir;
    private String name = "Container";
    private String screenSize = "1280x720";
    private String wineVersion = "";
    private String drives = "";
    private String graphicsDriver = "";
    private String graphicsDriverConfig = "";
    private String dxWrapper = "dxvk";
    private String dxWrapperConfig = "";
    private String audioDriver = "directaudio";
    private String audioDriverConfig = "";
    private String box64Preset = "COMPATIBILITY";
    private JSONObject extraData = new JSONObject();

    Container(int id, File rootDir) {
        this.id = id;
        this.rootDir = rootDir;
    }

    public int getId() { return id; }
    public File getRootDir() { return rootDir; }
    public File getUserDir() { return new File(rootDir, ".wine/drive_c/users/xuser"); }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDrives() { return drives; }
    public void setDrives(String drives) { this.drives = drives; }
    public String getGraphicsDriver() { return graphicsDriver; }
    public void setGraphicsDriver(String graphicsDriver) { this.graphicsDriver = graphicsDriver; }
    public String getGraphicsDriverConfig() { return graphicsDriverConfig; }
    public void setGraphicsDriverConfig(String config) { this.graphicsDriverConfig = config; }
    public String getDXWrapper() { return dxWrapper; }
    public void setDXWrapper(String dxWrapper) { this.dxWrapper = dxWrapper; }
    public String getDXWrapperConfig() { return dxWrapperConfig; }
    public void setDXWrapperConfig(String config) { this.dxWrapperConfig = config; }
    public String getAudioDriver() { return audioDriver; }
    public void setAudioDriver(String audioDriver) { this.audioDriver = audioDriver; }
    public String getAudioDriverConfig() { return audioDriverConfig; }
    public void setAudioDriverConfig(String config) { this.audioDriverConfig = config; }
    public String getBox64Preset() { return box64Preset; }
    public void setBox64Preset(String box64Preset) { this.box64Preset = box64Preset; }

    /** The drives string ("D:/path" entries, no separator) as a list. */
    public List<Drive> drivesIterator() {
        List<Drive> list = new ArrayList<>();
        Matcher matcher = DRIVE.matcher(drives);
        while (matcher.find()) list.add(new Drive(matcher.group(1).toUpperCase(), matcher.group(2)));
        return list;
    }

    /** The extra value, or "" when unset. */
    public String getExtra(String key) {
        return extraData.optString(key, "");
    }

    public void putExtra(String key, Object value) {
        try {
            if (value == null) extraData.remove(key);
            else extraData.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    File getConfigFile() {
        return new File(rootDir, "container.json");
    }

    void load(JSONObject data) {
        name = data.optString("name", name);
        screenSize = data.optString("screenSize", screenSize);
        wineVersion = data.optString("wineVersion", wineVersion);
        drives = data.optString("drives", drives);
        graphicsDriver = data.optString("graphicsDriver", graphicsDriver);
        graphicsDriverConfig = data.optString("graphicsDriverConfig", graphicsDriverConfig);
        dxWrapper = data.optString("dxwrapper", dxWrapper);
        dxWrapperConfig = data.optString("dxwrapperConfig", dxWrapperConfig);
        audioDriver = data.optString("audioDriver", audioDriver);
        audioDriverConfig = data.optString("audioDriverConfig", audioDriverConfig);
        box64Preset = data.optString("box64Preset", box64Preset);
        JSONObject extra = data.optJSONObject("extraData");
        if (extra != null) extraData = extra;
    }

    public void saveData() {
        try {
            JSONObject data = new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("screenSize", screenSize)
                    .put("wineVersion", wineVersion)
                    .put("drives", drives)
                    .put("graphicsDriver", graphicsDriver)
                    .put("graphicsDriverConfig", graphicsDriverConfig)
                    .put("dxwrapper", dxWrapper)
                    .put("dxwrapperConfig", dxWrapperConfig)
                    .put("audioDriver", audioDriver)
                    .put("audioDriverConfig", audioDriverConfig)
                    .put("box64Preset", box64Preset)
                    .put("extraData", extraData);
            rootDir.mkdirs();
            Files.write(getConfigFile().toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
