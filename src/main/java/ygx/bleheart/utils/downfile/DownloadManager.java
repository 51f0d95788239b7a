package ygx.bleheart.utils.downfile;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import ygx.bleheart.utils.HttpUtil;

/**
 * Downloads files into external storage, each under the text of its URL after the last '/', one
 * background thread per download. A file already there is taken as a part written before: the
 * request asks for the rest with a Range header, and the answer is appended on 206 and written
 * from the start on 200. Every observer callback runs on the main thread.
 */
public class DownloadManager {

    private static final int BUFFER_SIZE = 8192;

    private static DownloadManager instance;

    /**
     * The running downloads by URL; a download removes itself when it ends, however it ends.
     */
    private final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DownloadManager");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DownloadManager() {
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void download(String url, DownLoadObserver observer) {
        download(url, null, observer);
    }

    /**
     * Starts downloading url; the tag comes back in the observer's DownloadInfo. A URL that is
     * already downloading is not started again, and this observer hears nothing.
     */
    public void download(String url, Object tag, DownLoadObserver observer) {
        if (url == null || url.length() == 0) {
            return;
        }
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        File file = new File(Environment.getExternalStorageDirectory(), fileName);
        DownloadTask task;
        synchronized (tasks) {
            if (tasks.containsKey(url)) {
                return;
            }
            long downloaded = file.exists() ? file.length() : 0;
            task = new DownloadTask(url, file, new DownloadInfo(tag, fileName), observer);
            task.call = HttpUtil.getApiServer().download("bytes=" + downloaded + "-", url);
            tasks.put(url, task);
        }
        executor.execute(task);
    }

    /**
     * Stops the download of url. Its observer hears nothing more, nothing more is written, and the
     * part written so far stays for the next download to resume from.
     */
    public void cancel(String url) {
        DownloadTask task;
        synchronized (tasks) {
            task = tasks.remove(url);
        }
        if (task != null) {
            Call<ResponseBody> call;
            synchronized (task) {
                task.canceled = true;
                call = task.call;
            }
            call.cancel();
        }
    }

    private class DownloadTask implements Runnable {

        final String url;
        final File file;
        final DownloadInfo info;
        final DownLoadObserver observer;
        /**
         * Guarded by this task: cancel sets canceled and the writer checks it before each write.
         */
        Call<ResponseBody> call;
        volatile boolean canceled = false;

        DownloadTask(String url, File file, DownloadInfo info, DownLoadObserver observer) {
            this.url = url;
            this.file = file;
            this.info = info;
            this.observer = observer;
        }

        @Override
        public void run() {
            try {
                if (!save()) {
                    // 416: the part on disk is not a prefix the server can continue (it is whole,
                    // or the file changed), so the file is fetched again from the start.
                    synchronized (this) {
                        if (canceled) {
                            return;
                        }
                        file.delete();
                        call = HttpUtil.getApiServer().download("bytes=0-", url);
                    }
                    if (!save()) {
                        throw new IOException("HTTP 416 for " + url);
                    }
                }
                postNext();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!canceled) {
                            observer.onComplete();
                        }
                    }
                });
            } catch (final Exception e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!canceled) {
                            observer.onError(e);
                        }
                    }
                });
            } finally {
                synchronized (tasks) {
                    if (tasks.get(url) == this) {
                        tasks.remove(url);
                    }
                }
            }
        }

        /**
         * Runs the current call and writes its body into the file, posting progress. Returns
         * false, writing nothing, when the server answers 416; throws on any other failure or
         * when cancelled.
         */
        private boolean save() throws IOException {
            Call<ResponseBody> current;
            synchronized (this) {
                current = call;
            }
            Response<ResponseBody> response = current.execute();
            ResponseBody body = response.body();
            if (response.code() == 416) {
                closeQuietly(response.errorBody());
                return false;
            }
            if (!response.isSuccessful() || body == null) {
                closeQuietly(response.errorBody());
                closeQuietly(body);
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            boolean append = response.code() == 206;
            long progress = append ? file.length() : 0;
            long length = body.contentLength();
            long total = length < 0 ? -1 : progress + length;
            info.setProgress(progress);
            info.setTotal(total < 0 ? progress : total);
            postNext();

            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = body.byteStream();
            OutputStream out = null;
            try {
                synchronized (this) {
                    if (canceled) {
                        throw new IOException("Canceled");
                    }
                    out = new FileOutputStream(file, append);
                }
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    synchronized (this) {
                        if (canceled) {
                            throw new IOException("Canceled");
                        }
                        out.write(buffer, 0, read);
                    }
                    progress += read;
                    info.setProgress(progress);
                    if (total < 0) {
                        info.setTotal(progress);
                    }
                    postNext();
                }
                out.flush();
            } finally {
                closeQuietly(out);
                closeQuietly(in);
                closeQuietly(body);
            }
            info.setTotal(progress);
            return true;
        }

        /**
         * Posts a copy of the state as it is now, so the observer never sees it change later.
         */
        private void postNext() {
            final DownloadInfo value = new DownloadInfo(info.getTag(), info.getFileName());
            value.setProgress(info.getProgress());
            value.setTotal(info.getTotal());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        observer.onNext(value);
                    }
                }
            });
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
