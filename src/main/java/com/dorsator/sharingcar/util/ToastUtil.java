/*
 * Shows Toast messages and turns AMap error codes into readable text. showerror picks a message by
 * error code, toasts it, and logs it through logError as a framed block of lines sent to Log.i
 * under TAG. An unknown code gets a generic failure message that includes the number.
 */
package com.dorsator.sharingcar.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.services.core.AMapException;

/**
 * 用于直接使用Toast显示信息的工具类 并能直接显示高德地图错误异常信息
 *
 * Toasts need a thread with a Looper, normally the main thread.
 */
public class ToastUtil {
	public static final String TAG = "AMAP_ERROR";
	static final String LINE_CHAR = "=";
	static final String BOARD_CHAR = "|";
	static final int LENGTH = 80;
	/**
	 * Built once in the static block as 80 '=' characters and used as the top and bottom rule of
	 * each logged error block.
	 */
	static String LINE;
	static {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < LENGTH; i++) {
			sb.append(LINE_CHAR);
		}
		LINE = sb.toString();
	}

	/**
	 * 直接用String显示信息
	 * @param info 信息内容
	 */
	public static void show(Context context, String info) {
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}

	/**
	 * 直接用ID显示信息
	 * @param resources ID
	 */
	public static void show(final Context context, int resources) {
		Toast.makeText(context, resources, Toast.LENGTH_LONG).show();
	}

	/**
	 * 直接显示错误信息
	 * @param errcode 错误码
	 */
	public static void showerror(Context context, int errcode) {
		AMapException exception;
		try {
			// Each known code builds an AMapException and throws it at once, so one catch block
			// shows and logs its getMessage() text for every case.
			switch (errcode) {
				case 1001:
					exception = new AMapException("用户签名未通过");
					throw exception;
				case 1002:
					exception = new AMapException("用户key不正确或过期");
					throw exception;
				case 1003:
					exception = new AMapException("请求服务不存在");
					throw exception;
				case 1004:
					exception = new AMapException("访问已超出日访问量");
					throw exception;
				case 1005:
					exception = new AMapException("用户访问过于频繁");
					throw exception;
				case 1006:
					exception = new AMapException("用户IP无效");
					throw exception;
				case 1007:
					exception = new AMapException("用户域名无效");
					throw exception;
				case 1008:
					exception = new AMapException("用户MD5安全码未通过");
					throw exception;
				case 1009:
					exception = new AMapException("请求key与绑定平台不符");
					throw exception;
				case 1010:
					exception = new AMapException("IP访问超限");
					throw exception;
				case 1011:
					exception = new AMapException("服务不支持https请求");
					throw exception;
				case 1012:
					exception = new AMapException("权限不足，服务请求被拒绝");
					throw exception;
				case 1013:
					exception = new AMapException("开发者删除了key，key被删除后无法正常使用");
					throw exception;
				case 1100:
					exception = new AMapException("请求服务响应错误");
					throw exception;
				case 1101:
					exception = new AMapException("引擎返回数据异常");
					throw exception;
				case 1102:
					exception = new AMapException("服务端请求链接超时");
					throw exception;
				case 1103:
					exception = new AMapException("读取服务结果超时");
					throw exception;
				case 1200:
					exception = new AMapException("请求参数非法");
					throw exception;
				case 1201:
					exception = new AMapException("缺少必填参数");
					throw exception;
				case 1202:
					exception = new AMapException("请求协议非法");
					throw exception;
				case 1203:
					exception = new AMapException("其他未知错误");
					throw exception;
				case 1800:
					exception = new AMapException("没有对应的错误");
					throw exception;
				case 1801:
					exception = new AMapException("协议解析错误 - ProtocolException");
					throw exception;
				case 1802:
					exception = new AMapException("socket 连接超时 - SocketTimeoutException");
					throw exception;
				case 1803:
					exception = new AMapException("url异常 - MalformedURLException");
					throw exception;
				case 1804:
					exception = new AMapException("未知主机 - UnKnowHostException");
					throw exception;
				case 1806:
					exception = new AMapException("http或socket连接失败 - ConnectionException");
					throw exception;
				case 1900:
					exception = new AMapException("未知错误");
					throw exception;
				case 1901:
					exception = new AMapException("无效的参数 - IllegalArgumentException");
					throw exception;
				case 1902:
					exception = new AMapException("IO 操作异常 - IOException");
					throw exception;
				case 1903:
					exception = new AMapException("空指针异常 - NullPointException");
					throw exception;
				case 2000:
					exception = new AMapException("tableID格式不正确不存在");
					throw exception;
				case 2001:
					exception = new AMapException("ID不存在");
					throw exception;
				case 2002:
					exception = new AMapException("服务器维护中");
					throw exception;
				case 2003:
					exception = new AMapException("key对应的tableID不存在");
					throw exception;
				case 2100:
					exception = new AMapException("找不到对应的userid信息,请检查您提供的userid是否存在");
					throw exception;
				case 2101:
					exception = new AMapException("App key未开通“附近”功能,请注册附近KEY");
					throw exception;
				case 2200:
					exception = new AMapException("已开启自动上传");
					throw exception;
				case 2201:
					exception = new AMapException("USERID非法");
					throw exception;
				case 2202:
					exception = new AMapException("NearbyInfo对象为空");
					throw exception;
				case 2203:
					exception = new AMapException("两次单次上传的间隔低于7秒");
					throw exception;
				case 2204:
					exception = new AMapException("Point为空，或与前次上传的相同");
					throw exception;
				case 3000:
					exception = new AMapException("规划点（包括起点、终点、途经点）不在中国陆地范围内");
					throw exception;
				case 3001:
					exception = new AMapException("规划点（起点、终点、途经点）附近搜不到路");
					throw exception;
				case 3002:
					exception = new AMapException("路线计算失败，通常是由于道路连通关系导致");
					throw exception;
				case 3003:
					exception = new AMapException("起点终点距离过长");
					throw exception;
				case 4000:
					exception = new AMapException("短串分享认证失败");
					throw exception;
				case 4001:
					exception = new AMapException("短串请求失败");
					throw exception;
				// Codes without a case, such as 1805 or 0, reach here without an exception and
				// toast the raw number instead.
				default:
					Toast.makeText(context, "查询失败：" + errcode, Toast.LENGTH_LONG).show();
					logError("查询失败", errcode);
					break;
			}
		}catch (final Exception e){
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			logError(e.getMessage(), errcode);
		}
	}

	/**
	 * 打印错误码信息
	 * @param info 错误信息
	 * @param errorCode 错误码
	 */
	private static void logError(String info, int errorCode) {
		// info is printed as one raw line and is not boxed by printLog.
		print(LINE);
		print("                                   错误信息                                     ");
		print(LINE);
		print(info);
		print("错误码: " + errorCode);
		print("                                                                               ");
		print("如果需要更多信息，请根据错误码到以下地址进行查询");
		print("  http://lbs.amap.com/api/android-sdk/guide/map-tools/error-code/");
		print("如若仍无法解决问题，请将全部log信息提交到工单系统，多谢合作");
		print(LINE);
	}

	/**
	 * 打印正文
	 */
	private static void printLog(String s) {
		// Text shorter than 78 characters is framed by '|' and padded with spaces to a width of
		// 80. Longer text prints its first 78 characters, then recurses on the rest; for example,
		// 100 characters give a full line, then 22 characters plus 56 spaces. Text of exactly 78
		// characters also takes the else branch, which ends with an empty, fully padded line.
		if (s.length() < LENGTH - 2) {
			StringBuilder sb = new StringBuilder();
			sb.append(BOARD_CHAR).append(s);
			for (int i = 0; i < LENGTH - 2 - s.length(); i++) {
				sb.append(" ");
			}
			sb.append(BOARD_CHAR);
			print(sb.toString());
		} else {
			String line = s.substring(0, LENGTH - 2);
			print(BOARD_CHAR + line + BOARD_CHAR);
			printLog(s.substring(LENGTH - 2));
		}
	}

	/**
	 * 打印日志
	 */
	private static void print(String s) {
		// Logs at info level, so the error block appears under the AMAP_ERROR tag even though it
		// describes a failure.
		Log.i(TAG, s);
	}

	/**
	 * Same as longToast, except it uses the shorter Toast duration.
	 */
	public static void shortToast(Context context,String content){
		Toast.makeText(context,content,Toast.LENGTH_SHORT).show();
	}
	public static void longToast(Context context,String content){
		Toast.makeText(context,content,Toast.LENGTH_LONG).show();
	}
}
