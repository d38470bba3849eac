package cn.com.do1.dqdp.android.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;

import cn.com.do1.dqdp.android.control.ResultType;

public class ImageParser extends BaseParser implements IDataParser{

	Drawable image;
	
	public ImageParser() {
	}

	/**
	 * Reads in the order writeToParcel writes: the base fields first, then the image's bitmap.
	 */
	public ImageParser(Parcel in) {
		super(in);
		Bitmap bitmap = (Bitmap)in.readValue(Bitmap.class.getClassLoader());
		image = bitmap==null?null:new BitmapDrawable(bitmap);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags){
		super.writeToParcel(out, flags);
		// Only a bitmap image can be written; any other drawable is written as none.
		out.writeValue(image instanceof BitmapDrawable?((BitmapDrawable)image).getBitmap():null);
	}
	
	@Override
	public void setData(Object data) {
		// A null drops the previous image, so isOK reports the failure.
		this.image = (Drawable)data;
	}

	@Override
	public boolean isOK() throws Exception {
		if(this.image != null){
			return true;
		}
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getAvalibelData() throws Exception{
		return (T)this.image;
	}
	
	@Override
	public String getErrorMsg() {
		// The message is empty on success and fixed text otherwise.
		return this.image!=null?"":"网络加载速度慢，请稍后刷新";
	}

	@Override
	public ResultType getDataType() {
		return ResultType.IMG;
	}

}
