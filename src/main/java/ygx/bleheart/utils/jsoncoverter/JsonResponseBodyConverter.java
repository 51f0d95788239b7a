/*
 * Retrofit converter that parses the response body into a fastjson JSONObject cast unchecked to T;
 * malformed JSON yields null, while I/O errors still propagate.
 */
package ygx.bleheart.utils.jsoncoverter;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class JsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    @Override
    public T convert(ResponseBody value) throws IOException {

        JSONObject object = null;
        try {
            object = JSONObject.parseObject(value.string());
        } catch (JSONException e) {
        }
        return (T) object;
    }
}
