/*
 * Stand-in of the host platform's share service: what a share link is made of (times in epoch
 * milliseconds, the shared page's url, a JSON context).
 */
package kd.bos.share;

public class NoCodeShare {

    private long shareTime;

    private long expireTime;

    private String url;

    private String context;

    public long getShareTime() {
        return shareTime;
    }

    public void setShareTime(long shareTime) {
        this.shareTime = shareTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
