package ygx.bleheart.utils.downfile;

/**
 * State of one download as its observer sees it: each onNext gets a new one.
 */
public class DownloadInfo {

    private final Object tag;
    /**
     * The URL's text after the last '/', the name of the file in external storage.
     */
    private final String fileName;
    /**
     * Bytes in the file so far, a resumed part included.
     */
    private long progress = 0;
    /**
     * Size of the whole file; equals progress while the server does not tell it.
     */
    private long total = 0;

    public DownloadInfo(Object tag, String fileName) {
        this.tag = tag;
        this.fileName = fileName;
    }

    /**
     * What the caller passed to download(url, tag, observer); null when it passed none.
     */
    public Object getTag() {
        return tag;
    }

    public String getFileName() {
        return fileName;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
