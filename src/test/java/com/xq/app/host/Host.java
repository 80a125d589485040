package com.xq.app.host;

import android.content.Context;
import com.xq.app.MainActivity;
import org.robolectric.android.controller.ActivityController;
import server.StandInServer;

/** What a host line may reach: the running app, the stand-in server and the output. */
public interface Host {
    MainActivity activity();

    ActivityController<MainActivity> controller();

    Context context();

    StandInServer server();

    Page page();

    void print(String line);
}
