// Stand-in for the engine's X server display activity, which hosts a running game. Here it shows
// an empty black surface (a SurfaceView nothing draws into), opens the container named by the
// "container_id" extra and holds an input-only XServer; no wine process is started.
package com.winlator;

import android.graphics.Color;
import android.os.Bundle;
import android.view.SurfaceView;

import androidx.activity.ComponentActivity;

import com.winlator.container.Container;
import com.winlator.container.ContainerManager;
import com.winlator.xserver.XServer;

public class XServerDisplayActivity extends ComponentActivity {
    protected Container container;
    protected XServer xServer;
    // The surface the game's picture is drawn into.
    protected SurfaceView xServerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        xServerView = new SurfaceView(this);
        xServerView.setBackgroundColor(Color.BLACK);
        setContentView(xServerView);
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
