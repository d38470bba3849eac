package cn.com.do1.dqdp.android.data.dqdp;

import android.os.Parcel;

import cn.com.do1.dqdp.android.control.ResultType;
import cn.com.do1.dqdp.android.data.BaseParser;
import cn.com.do1.dqdp.android.data.IDataParser;

import org.json.JSONObject;

/**
 * 平台返回数据解析出来的包含有有效data字段的非空JSONObject，则将对象返回给绑定的对象包括视图修改或集合更新等；
 * 如果包含错误码，则将整个JSONObject对象返回给错误处理流程
 */
public class DqdpDataParser extends BaseParser implements IDataParser {

    public JSONObject data;
    public String errorMsg;

    public DqdpDataParser(Parcel parcel) {
        super(parcel);
        // Read order mirrors writeToParcel: base fields, then data as JSON text, then errorMsg.
        data = readJson(parcel);
        errorMsg = parcel.readString();
    }

    public DqdpDataParser() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        writeJson(dest, data);
        dest.writeString(errorMsg);
    }

    @Override
    public void setData(Object respObject) {

        // A null response is treated as a network failure: the earlier response is dropped and
        // the message is kept for getErrorMsg.
        data = (JSONObject) respObject;
        if (respObject == null) {
            errorMsg = "网络异常，未能正确返回数据";
        }

    }

    @Override
    public boolean isOK() throws Exception {
        // Success needs a "code" of 0. getInt throws when the field is missing or not numeric.
        if (data != null && data.getInt("code") == 0) {
            return true;
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAvalibelData() throws Exception {
        // Throws when "data" is missing or is not an object.
        return data != null ? (T) data.getJSONObject("data") : null;
    }

    @Override
    public String getErrorMsg() {
        // Once a response has arrived, the server's "desc" is used, or an empty string if it is
        // absent.
        return data != null ? data.optString("desc") : errorMsg;
    }

    @Override
    public ResultType getDataType() {
        return ResultType.JSON;
    }

}
