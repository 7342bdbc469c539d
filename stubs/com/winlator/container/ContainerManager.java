// Stand-in for the engine's container registry: each folder under files/containers with a
// container.json is a container.
package com.winlator.container;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;

public class ContainerManager {
    private final File containersDir;
    private final ArrayList<Container> containers = new ArrayList<>();

    public ContainerManager(Context context) {
        containersDir = new File(context.getApplicationContext().getFilesDir(), "containers");
        File[] dirs = containersDir.listFiles();
        if (dirs == null) return;
        for (File dir : dirs) {
            File config = new File(dir, "container.json");
            if (!config.isFile()) continue;
            try {
                JSONObject data = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
                Container container = new Container(data.getInt("id"), dir);
                container.load(data);
                containers.add(container);
            } catch (Exception e) {
                // An unreadable container is left out.
            }
        }
        containers.sort(Comparator.comparingInt(Container::getId));
    }

    public ArrayList<Container> getContainers() {
        return containers;
    }

    public Container getContainerById(int id) {
        for (Container container : containers) {
            if (container.getId() == id) return container;
        }
        return null;
    }

    /** Creates the container folder and its settings; null when that fails. */
    public Container createContainer(JSONObject data) {
        int id = 1;
        for (Container container : containers) id = Math.max(id, container.getId() + 1);
        File rootDir = new File(containersDir, String.valueOf(id));
        Container container = new Container(id, rootDir);
        container.load(data);
        File userDir = container.getUserDir();
        if (!userDir.mkdirs() && !userDir.isDirectory()) return null;
        try {
            container.saveData();
        } catch (RuntimeException e) {
            return null;
        }
        containers.add(container);
        return container;
    }
}
