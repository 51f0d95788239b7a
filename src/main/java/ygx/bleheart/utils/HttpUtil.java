package ygx.bleheart.utils;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import retrofit2.Callback;
import retrofit2.Retrofit;

import ygx.bleheart.utils.jsoncoverter.JsonConverterFactory;

public class HttpUtil {

    /**
     * 服务器地址，唯一的设置：系统属性 bleheart.server，默认本机
     */
    private static final String BaseUrl = baseUrl(System.getProperty("bleheart.server", "http://127.0.0.1:8765/"));

    /**
     * 关于我们页面
     */
    public static final String AboutUrl = BaseUrl + "about.html";

    private static Retrofit retrofit;
    private static ApiServer apiServer;

    /**
     * Builds the Retrofit client once and returns it. Callbacks run on the main thread.
     */
    public static synchronized Retrofit getinstance() {
        if (retrofit == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(BaseUrl)
                    .addConverterFactory(new JsonConverterFactory())
                    // 回调放到主线程
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            handler.post(command);
                        }
                    })
                    .build();
            apiServer = retrofit.create(ApiServer.class);
        }
        return retrofit;
    }

    /**
     * The ApiServer of the client, built on first use (also used for downloads).
     */
    public static synchronized ApiServer getApiServer() {
        if (apiServer == null) {
            getinstance();
        }
        return apiServer;
    }

    /**
     * Sends params as form fields to api_main.php. A null value is sent as "".
     */
    public static void post(JSONObject params, Callback<JSONObject> callback) {
        Map<String, String> option = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                option.put(entry.getKey(), value == null ? "" : value.toString());
            }
        }
        getApiServer().main(option).enqueue(callback);
    }

    /**
     * The value under key as text; "" when the map is null, the key is absent or its value null.
     */
    public static String getValue(Map map, String key) {
        if (map == null) {
            return "";
        }
        Object value = map.get(key);
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    // 地址以 / 结尾
    private static String baseUrl(String url) {
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }
}
