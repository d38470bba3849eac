/*
 * Wraps a raw JSONObject response as a parser result without looking inside it. setData stores the
 * object, isOK reports only whether one is stored, and getAvalibelData returns that same object.
 * The Parcel constructor and writeToParcel carry it after the base class fields.
 */
package cn.com.do1.dqdp.android.data;

import android.os.Parcel;

import cn.com.do1.dqdp.android.control.ResultType;

import org.json.JSONObject;

/**
 * Json数据处理类
 */
public class JSONParser extends BaseParser implements IDataParser {

    private JSONObject jsonObject;

    public JSONParser(Parcel parcel) {
        super(parcel);
        jsonObject = readJson(parcel);
    }

    public JSONParser() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        writeJson(dest, jsonObject);
    }

    @Override
    public void setData(Object respObject) {

        // A null response drops whatever object was stored before.
        jsonObject = (JSONObject) respObject;
    }

    @Override
    public boolean isOK() throws Exception {
        // Only a missing object counts as failure, so any JSON payload passes, including one that
        // reports an error.
        if (jsonObject != null) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAvalibelData() throws Exception {

        // The cast is unchecked, so a caller expecting anything other than a JSONObject fails with
        // ClassCastException where it uses the result.
        return (T) jsonObject;
    }

    @Override
    public String getErrorMsg() {

        // The message is fixed and does not depend on what was received.
        return "未正确获取到数据";
    }

    @Override
    public ResultType getDataType() {
        return ResultType.JSON;
    }

}
