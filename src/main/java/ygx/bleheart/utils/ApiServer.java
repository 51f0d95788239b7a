package ygx.bleheart.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiServer {
	/**
	 * 数据请求
	 * @param option
	 * @return
	 */
	@FormUrlEncoded
	@POST("api_main.php")
	Call<JSONObject> main(@FieldMap Map<String ,String > option);


	//文件下载

	/**
	 * 数据下载
	 * @param Range       RANGE BYTES
	 * @param Url         下载地址
	 * @return
	 */
	@Streaming
	@GET
	Call<ResponseBody> download(@Header("Range") String Range, @Url() String Url);
}
