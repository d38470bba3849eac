/*
 * Runs network requests on an AsyncTask and returns their outcome to the main thread through a
 * Handler. A request is made of a data source, a bundler and a parser, either given directly or
 * looked up by interface id. Before the task starts, _bind walks the views and registers each dqdp
 * component's parameter bindings on the source and bundler, and then synParam is called. The task
 * fetches data in the format the parser asks for, feeds it to the parser, and posts an OK, failure
 * or HTTP-code message. The handler turns these messages into onHttpOK, onHttpFaile or
 * onHttpCodeFaile, which subclasses can override, and unless the task is silent the msger box
 * shows a loading tip meanwhile.
 */
package cn.com.do1.dqdp.android.control;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.com.do1.common.util.AssertUtil;
import cn.com.do1.dqdp.android.common.HttpMethodType;
import cn.com.do1.dqdp.android.common.HttpResponseCodeException;
import cn.com.do1.dqdp.android.component.BaseComponent;
import cn.com.do1.dqdp.android.component.DefaultHttpMsgBox;
import cn.com.do1.dqdp.android.component.DictSpainer;
import cn.com.do1.dqdp.android.component.IDqdpComponent;
import cn.com.do1.dqdp.android.component.IMsgTiper;
import cn.com.do1.dqdp.android.component.dqdp.DictItem;
import cn.com.do1.dqdp.android.data.HttpDataSource;
import cn.com.do1.dqdp.android.data.IDataBundler;
import cn.com.do1.dqdp.android.data.IDataParser;
import cn.com.do1.dqdp.android.data.IDataSource;
import cn.com.do1.dqdp.android.exception.BaseException;

import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

/**
 * 基于interface的网络请求
 * 
 */
public abstract class DataReqActivity extends BaseActivity {
	/**
	 * One box serves both the loading tip and all result messages, and hiddenAnimal cancels
	 * through this same field. If it is replaced while a request runs, the later cancel goes to
	 * the new box.
	 */
	public IMsgTiper msger=new DefaultHttpMsgBox();
	
	/**
	 * Message codes that ReqTask posts to baseHttpMsgHandle.
	 */
	private static final int MSG_HTTP_FAIL = 0;
	private static final int MSG_HTTP_CODEFAIL = 1;
	private static final int MSG_HTTP_OK = 2;

	
	/**
	 * 控制某个网络请求是否执行
	 * @param dataSource
	 * @return
	 */
	public boolean canRun(IDataSource dataSource){
		// If this returns false, doInBackground returns null and no message is sent. In non-silent
		// mode the task then cancels the loading box from onPreExecute.
		return true;
	}
	
	/**
	 * 网络请求成功的处理
	 * 
	 * @param dataBundler dataBundler==null 说明 没有提供dataBundler 且交易成功
	 * 
	 * @param dataParser
	 */
	public void onHttpOK(IDataBundler dataBundler, IDataParser dataParser) throws Exception {
		// onHttpOK is reached only through MSG_HTTP_OK, which onPostExecute sends only after
		// isOK() returned true. So the first test normally passes, and the branch depends on
		// whether a bundler was supplied: with none a success box appears, otherwise the parser's
		// available data is handed to the bundler.
		if (dataParser.isOK() && dataBundler == null) {
			showErrMsg("操作结果", "操作成功", true);
		}else{
			dataBundler.setData(dataParser.getAvalibelData());
		}
	}
	

	/**
	 * 网络请求失败 显示解析器给出的错误信息
	 * 
	 * @param dataBundler
	 * @param dataParser
	 */
	public void onHttpFaile(IDataBundler dataBundler, IDataParser dataParser) {
		// The handler calls this only when the parser carries a non-empty error message.
		showErrMsg("错误", dataParser.getErrorMsg(),true);
	}
	

	/**
	 * 网络请求失败 显示错误描述
	 * 
	 * @param desc
	 */
	private void onHttpFaile(String desc) {
		showErrMsg("错误",desc ,true);
	}
	
	public void showErrMsg(String title,String errorMsg,boolean showButton){
		msger.showMsg(DataReqActivity.this, title, errorMsg, showButton);
	}
	

	/**
	 * 网络请求 exception 处理
	 * 
	 * @param e
	 */
	private void onHttpException(Exception e) {
		// Only logged at debug level; ReqTask reports the failure to the user.
		Log.d("dqdp-android", e.getMessage(), e);
	}

	/**
	 * 数据字典绑定
	 * 
	 * @param viewId
	 * @param url
	 * @param dictType
	 */
	public void bindDictSource(int viewId, String url, String dictType) {
		// The view must be a DictSpainer, or the cast throws ClassCastException. Each call creates
		// a new HttpDataSource with id "dsDict" that posts to url, and the spinner receives the
		// activity before the source and dict type.
		DictSpainer spainer = (DictSpainer) findViewById(viewId);
		spainer.bindActivity(this);
		IDataSource dataSource = new HttpDataSource("dsDict", this, url, HttpMethodType.POST);
		spainer.setDictSource(dataSource, dictType);
	}

	/**
	 * 绑定数据字典
	 * 
	 * @param viewId
	 * @param itemList
	 */
	public void bindDictList(int viewId, List<DictItem> itemList) {
		// The same cast rule applies, and the list is used directly with no network request.
		DictSpainer spainer = (DictSpainer) findViewById(viewId);
		spainer.bindActivity(this);
		spainer.setListData(itemList);
	}

	/**
	 * This field is created while the activity is constructed on the main thread, so the
	 * no-argument Handler runs handleMessage on that thread. That lets ReqTask post from
	 * doInBackground while the callbacks here touch the UI. The message Bundle carries the bundler
	 * under "bundle", the parser under "parser", and the description and status code under "desc"
	 * and "code".
	 */
	private Handler baseHttpMsgHandle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			IDataBundler bundle = data.getParcelable("bundle");
			IDataParser parser = data.getParcelable("parser");			
			switch (msg.what) {
			case MSG_HTTP_FAIL:
				// A parser-reported failure from onPostExecute carries no exception, so when the
				// parser has no error message "desc" is absent and null is shown.
				if(parser!=null && (!AssertUtil.isEmpty(parser.getErrorMsg()))){
					DataReqActivity.this.onHttpFaile(bundle, parser);
				}else{
					DataReqActivity.this.onHttpFaile(data.getString("desc"));
				}
				break;
			case MSG_HTTP_CODEFAIL:
				DataReqActivity.this.onHttpCodeFaile(data.getString("code"),bundle,parser);
				break;
			case MSG_HTTP_OK:
				// Exceptions from onHttpOK, including those from a subclass override, are only
				// logged.
				try {
					DataReqActivity.this.onHttpOK(bundle, parser);
				} catch (Exception e) {
					Log.e("dqdp", e.getMessage(), e);
				}
				break;
			default:
				break;
			}
		};
	};

	class ReqTask extends AsyncTask<Object, Object, Object> {
		IDataSource dataSource;
		IDataBundler dataBundler;
		IDataParser dataParser;
		private boolean silent = false;
		/**
		 * Set by the failure paths of doInBackground, which hide the loading box themselves.
		 */
		private boolean failed = false;

		/**
		 * Arguments are positional: source, bundler, then parser. Fewer than three throws
		 * BaseException, extra ones are ignored, and a wrong type fails here with
		 * ClassCastException.
		 */
		public ReqTask(Object... param) throws BaseException {
			if (param.length < 3) {
				throw new BaseException("参数过少");
			}
			dataSource = (IDataSource) param[0];
			dataBundler = (IDataBundler) param[1];
			dataParser = (IDataParser) param[2];
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// silent is read at this point, so setSilent must be called before execute to take
			// effect.
			if (!silent) {
				showAnimal();
			}
		}

		@Override
		protected Object doInBackground(Object... doParam) {
			try {
				// canRun is called on the background thread, so an override must not touch views.
				if(!canRun(dataSource)){
					return null;
				}				
				// A data type not listed returns null, which ends the task without a message in
				// onPostExecute.
				switch (dataParser.getDataType()) {
				case JSON:
					return dataSource.getJsonData();
				case XML:
					return dataSource.getXmlData();
				case CONTENT:
					return dataSource.getDataContext();
				case IMG:
					return dataSource.getImage();
				}
				return null;
			} catch (HttpResponseCodeException e) {
				this.logConnFailEvent(e);
				// The original exception is passed on so that sendFaileMsg can copy its status
				// code under "code".
				this.sendFaileMsg(MSG_HTTP_CODEFAIL, e, dataBundler, dataParser);
				return null;
			} catch (HttpHostConnectException e) {
				this.logConnFailEvent(e);
				 // The connection exception is replaced, so "desc" carries this fixed
				 // no-connection text rather than the exception's own message.
				 BaseException exception = new BaseException("网络无连接");
				this.sendFaileMsg(MSG_HTTP_FAIL, exception, dataBundler,
						dataParser);
				return null;
			} catch (SocketTimeoutException e) {
				this.logConnFailEvent(e);
				 // The timeout is rethrown as a new exception with a fixed timeout text, so that
				 // text becomes "desc".
				 SocketTimeoutException exception = new SocketTimeoutException(
						"网络连接超时");
				this.sendFaileMsg(MSG_HTTP_FAIL, exception, dataBundler,
						dataParser);
				return null;
			} catch (Exception e) {
				this.logConnFailEvent(e);
				this.sendFaileMsg(MSG_HTTP_FAIL, e, dataBundler, dataParser);
				return null;
			}
		}

		private void logConnFailEvent(Throwable e) {
			// Hiding the box here means a failing request closes the loading tip before its error
			// message is handled. onPostExecute then skips a second cancel.
			failed = true;
			if (!silent) {
				hiddenAnimal();
			}
			Log.e("dqdp-android", e.getMessage(), e);
		}

		private void sendFaileMsg(int msgCode, Throwable ex,
				IDataBundler dataBundler, IDataParser dataParser) {
			Message msg = new Message();
			msg.what = msgCode;

			Bundle data = new Bundle();
			// onPostExecute passes a null ex, which leaves "desc" and "code" unset, and "code" is
			// only put for HttpResponseCodeException.
			if (ex != null) {
				data.putString("desc", ex.getMessage());
				if (ex instanceof HttpResponseCodeException) {
					data.putString("code",
							((HttpResponseCodeException) ex).getCode());
				}
			}
			data.putParcelable("bundle", dataBundler);
			data.putParcelable("parser", dataParser);

			msg.setData(data);
			// Whether it is posted from doInBackground or from onPostExecute, the message is
			// handled later on the main thread. When it comes from onPostExecute, it is handled
			// after that method returns.
			baseHttpMsgHandle.sendMessage(msg);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onPostExecute(Object respObject) {
			try {
				// Failure paths have already hidden the tip and posted their message from
				// doInBackground; any other null result (canRun refused, an unlisted data type or
				// no data) hides it here and ends.
				if (!silent && !failed) {
					hiddenAnimal();
				}
				if (respObject == null) {
					return;
				}
				// The parser takes the raw response and decides isOK. Both outcomes go through the
				// handler without an exception, so the not-OK case shows the parser's own error
				// message.
				dataParser.setData(respObject);
				if (dataParser.isOK()) {
					this.sendFaileMsg(MSG_HTTP_OK, null, dataBundler, dataParser);
				} else {
					this.sendFaileMsg(MSG_HTTP_FAIL, null, dataBundler, dataParser);
				}
			} catch (Exception e) {
				// A failure in setData or isOK is logged at debug level and reported as a failed
				// request.
				DataReqActivity.this.onHttpException(e);
				this.sendFaileMsg(MSG_HTTP_FAIL, e, dataBundler, dataParser);
			}
		}
		public void setSilent(boolean silent) {
			this.silent = silent;
		}
	}

	/**
	 * 如果网路请求结果不是200 需要复写此方法 设置具体的http 状态码对应的处理器
	 * 400-4xx 可能是 -Authentication failure-鉴权授权失败 -Cannot parse
	 * response-服务器响应异常 ...... 500-5xx 可能是 -服务异常
	 * 
	 * @param code
	 * @param dataBundler 
	 * @param dataParser
	 */
	public void onHttpCodeFaile(String code,IDataBundler dataBundler, IDataParser dataParser) {
		// The default ignores code, bundler and parser and shows one generic service-error text.
		// Override it to react to particular status codes.
		showErrMsg("温馨提示", "服务异常，请稍后重试，如果仍有问题请联系管理员", true);
	}

	private void hiddenAnimal() {
		msger.cancel();
	}

	private void showAnimal() {		
		// The loading tip goes through the same box as errors, with showButton false so that no
		// button appears.
		showErrMsg("温馨提示", "正在加载,请稍后...", false);
	}

	public void runHttpReqSilent(IDataSource dataSource, IDataBundler dataBundler,
			IDataParser dataParser) {
		try {
			
			// The silent variant never shows or hides the loading box.
			_bind(dataSource, dataBundler);
			dataSource.synParam();
			ReqTask task = new ReqTask(dataSource, dataBundler,
					dataParser);
			task.setSilent(true);
			task.execute("");
		} catch (BaseException ex) {
			// If setup fails, the views are bound to the source again before the toast, which
			// runHttpReq does not do.
			_bind(dataSource, dataBundler);
			Log.e("dqdp-android", ex.getMessage(),ex);
			Toast.makeText(this,ex.getMessage(),Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			_bind(dataSource, dataBundler);
			Log.e("dqdp-android", ex.getMessage(),ex);
			Toast.makeText(this,ex.getMessage(),Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 运行http请求
	 * 
	 * @param dataSource
	 * @param dataBundler
	 * @param dataParser
	 */
	public void runHttpReq(IDataSource dataSource,IDataBundler dataBundler ,IDataParser dataParser) {
		try {
			_bind(dataSource, dataBundler);
			dataSource.synParam();
			ReqTask task = new ReqTask(dataSource, dataBundler, dataParser);
			// The argument to execute is never read by doInBackground, which uses the fields set
			// in the constructor.
			task.execute("");
		} catch (BaseException ex) {
			Log.e("dqdp-android", ex.getMessage(),ex);
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			Log.e("dqdp-android", ex.getMessage(),ex);
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 静默运行基于interaceId的http请求
	 * 
	 * @param interfaceIdStr
	 */
	public void runHttpReqSilent(String interfaceIdStr) {
		try {
			// InterfaceManager is called directly, bypassing BaseActivity's per-activity caches,
			// so lookup errors reach this method's own catch blocks.
			runHttpReqSilent(InterfaceManager.getDataSourceById(interfaceIdStr, this),
					InterfaceManager.getDataBundlerById(interfaceIdStr, this),
					InterfaceManager.getDataParserById(interfaceIdStr, this));
		} catch (BaseException e) {
			Log.e("dqdp-android", e.getMessage(),e);
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("dqdp-android", e.getMessage(),e);
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 运行基于interaceId的http请求
	 * 
	 * @param interfaceIdStr
	 */
	public void runHttpReq(String interfaceIdStr) {
		// The cached getters are used, so repeated requests for the same id reuse the same source,
		// bundler and parser. On failure the getters show their own toast and return null.
		runHttpReq(getDataSourceById(interfaceIdStr),
				 getDataBundlerById(interfaceIdStr),
				 getDataParserById(interfaceIdStr));
	}

	/**
	 * 将view的value 开放到dataSource 和 对应的dataBundler
	 * 
	 * @param ds
	 * @param db
	 */
	protected void _bind(IDataSource ds, IDataBundler db) {
		// Without a source nothing is bound, not even the bundler's views.
		if (ds == null) {
			return;
		}
		List<View> allViews = getAllChildViews();
		// BaseActivity's getAllChildViews never returns null, so this check only matters for an
		// override.
		if (allViews == null) {
			return;
		}
		for (View currView : allViews) {
			if (!(currView instanceof IDqdpComponent)) {
				continue;
			}
			IDqdpComponent dqdpView = (IDqdpComponent) currView;
			BaseComponent baseComponent = dqdpView.getDqdpAttrs();
			if (baseComponent == null) {
				continue;
			}
			// Only bindings whose data-source name equals ds.getId() are registered. A component
			// bound to both "dsUser" and "dsOrder" adds a parameter only to whichever of those
			// sources is running.
			_bindDsParam(ds, currView, baseComponent);
			if (db != null) {
				_bindDbView(db, currView, baseComponent);
			}
		}
	}

	/**
	 * 将viewID声明的值 绑定到 DataBundler
	 * 
	 * @param db
	 * @param view
	 * @param baseComponent
	 */
	private void _bindDbView(IDataBundler db, View view, BaseComponent baseComponent) {
		List<BaseComponent.ParamBind> bindDB = baseComponent.getBindDB();
		if (bindDB == null) {
			return;
		}
		for (BaseComponent.ParamBind bind : bindDB) {
			// Each view whose bind entry names this bundler's id is registered on the bundler
			// under the given param name.
			if (bind.getDsName().equals(db.getId())) {
				db.bind(view.getId(), bind.getParamName());
			}
		}
	}

	/**
	 * 将viewID的值 绑定到 dataSource 组成网络请求参数
	 * 
	 * @param ds
	 * @param view
	 * @param baseComponent
	 */
	private void _bindDsParam(IDataSource ds, View view, BaseComponent baseComponent) {
		List<BaseComponent.ParamBind> bindDS =  baseComponent.getBindDS();
		if (bindDS == null) {
			return;			
		}
		for (BaseComponent.ParamBind bind : bindDS) {
			if (bind.getDsName().equals(ds.getId())) {
				// The component's null rule, valid format and show name are passed along with the
				// view id, so each parameter carries the attributes of its own view.
				ds.bindParam(bind.getParamName(), view.getId(), 
						baseComponent.isAllowNull(), baseComponent.getValidFormat(), baseComponent.getShowName());
			}
		}
	}
}
