package com.valdedex.emitter.richpush;

/**
 * Rich Push message: the page id and, once R1RichPushService fetched it, its url and status
 * (0: ready, 1: not found, 2: error, 3: network unreachable).
 */
public class R1RichPushMessage {

    private String id;
    private int status;
    private String url;

    public R1RichPushMessage(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
