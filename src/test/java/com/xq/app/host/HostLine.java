package com.xq.app.host;

import org.json.JSONObject;

/** One kind of `{"host":...}` line of a calls file: the device's or a server's part. */
public interface HostLine {
    void run(JSONObject line, Host host) throws Exception;
}
