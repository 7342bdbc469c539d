// Stand-in for the engine's X server display activity, which hosts a running game. Here it shows
// an empty black surface, opens the container named by the "container_id" extra and holds an
// input-only XServer; no wine process is started.
package com.winlator;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import com.winlator.container.Container;
import com.winlator.container.ContainerManager;
import com.winlator.xserver.XServer;

public class XServerDisplayActivity extends ComponentActivity {
    protected Container container;
    protected XServer xServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout surface = new FrameLayout(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
        container = new ContainerManager(this).getContainerById(getIntent().getIntExtra("container_id", 0));
        xServer = new XServer();
    }

    /** The container of the running game, or null when the extra names none. */
    public Container getContainer() {
        return container;
    }

    public XServer getXServer() {
        return xServer;
    }
}
