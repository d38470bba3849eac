/*
 * Pushes one value into every text view bound to this bundler. setData walks each entry of the
 * base class's bind map and passes the same value to setValue for each entry whose bound object is
 * a TextView. Entries holding any other object are skipped.
 */
package cn.com.do1.dqdp.android.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import cn.com.do1.dqdp.android.control.BaseActivity;

import java.util.Map;

public class TextBundler extends BaseDataBundler implements IDataBundler {

    public TextBundler(String id, BaseActivity activity) {
        super(id, activity);
    }

    public TextBundler(Parcel parcel) {
        super(parcel);
    }

    /**
     * Recreation from a Parcel always builds a TextBundler through the Parcel constructor, even
     * though the creator is typed to the base class.
     */
    public static final Parcelable.Creator<BaseDataBundler> CREATOR = new Parcelable.Creator<BaseDataBundler>() {
        public TextBundler createFromParcel(Parcel in) {
            return new TextBundler(in);
        }

        public TextBundler[] newArray(int size) {
            return new TextBundler[size];
        }
    };

    @Override
    public void setData(Object valueObject) {
        for (Map.Entry<String, Object> bind : super.getBindMap().entrySet()) {
            if (bind.getValue() instanceof TextView) {
                super.setValue((TextView) bind.getValue(), valueObject);
            }
        }
    }

    /**
     * Changes coming from views are ignored, so data only flows into the views.
     */
    @Override
    public void onDataChange(int viewId, Object value) {

    }

}
