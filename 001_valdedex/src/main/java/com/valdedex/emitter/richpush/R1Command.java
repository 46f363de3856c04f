package com.valdedex.emitter.richpush;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Command called by a Rich Push page as r1connect://commandName?name=value&...
 */
public class R1Command {

    private static final String SCHEME = "r1connect";

    private String commandName;
    private HashMap<String, String> parameters = new HashMap<String, String>();

    private R1Command(String commandName) {
        this.commandName = commandName;
    }

    /**
     * @param url - url loaded by the page
     * @return the command, or null if the url is no r1connect command
     */
    public static R1Command parse(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (!SCHEME.equals(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
            return null;
        }
        R1Command command = new R1Command(uri.getHost());
        for (String name : uri.getQueryParameterNames()) {
            command.parameters.put(name, uri.getQueryParameter(name));
        }
        return command;
    }

    public String getCommandName() {
        return commandName;
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }
}
