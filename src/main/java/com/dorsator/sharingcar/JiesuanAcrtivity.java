/*
 * Shows the settlement screen for a finished order and lets the user pay for it. onCreate binds
 * the views, turns Bluetooth off if it is on, shows a spinner, and passes the order id with
 * order_type 4 to getData. getData's success handler fills the car and fee views and stores
 * total_fee. Tapping confirm opens a dialog that quotes total_fee; confirming calls orderpay,
 * which on code "200" opens the order list with type "1" and finishes this screen. Both the back
 * button and the system back press go to Main3Activity.
 */
package com.dorsator.sharingcar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class JiesuanAcrtivity extends AppCompatActivity{
	TextView carjuli;
	TextView cartype,jiage_g,jiage_f,jifei_mianpei,jifei_heji;
	TextView carnum,carpow;
	TextView quchetime_tv,huanchetime_tv,licheng_tv,shichang_tv,confirm,tishi;;

    AsyncHttpClient client;
	ImageLoader loader;
	LinearLayout back;
	ImageView carimg;
	/**
	 * Starts empty, so the confirm dialog quotes an empty amount until getData's success handler
	 * fills it in.
	 */
	String total_fee="";

	private BluetoothAdapter blueadapter;
	/**
	 * Created lazily by showProgressDialog and reused; each outcome of getData dismisses it.
	 */
	private  ProgressDialog progDialog = null;//详情加载进度
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
		setContentView(R.layout.orderdetail_layout);
		final String order_id  =getIntent().getStringExtra("order_id");
		back = (LinearLayout) findViewById(R.id.back);
		cartype = (TextView) findViewById(R.id.orderdetail_type);
		carnum = (TextView) findViewById(R.id.orderdetail_carnum);
		carpow = (TextView) findViewById(R.id.orderdetail_power);
		carjuli = (TextView) findViewById(R.id.orderdetail_juli);
		quchetime_tv= (TextView) findViewById(R.id.orderdetail_gettime);
		huanchetime_tv= (TextView) findViewById(R.id.orderdetail_sendtime);
		licheng_tv= (TextView) findViewById(R.id.orderdetail_licheng);
		shichang_tv= (TextView) findViewById(R.id.orderdetail_shichang);
		jiage_g= (TextView) findViewById(R.id.orderdetail_jiage_g);
		jiage_f= (TextView) findViewById(R.id.orderdetail_jiage_f);
		jifei_mianpei= (TextView) findViewById(R.id.orderdetail_jifei_mianpei);
		jifei_heji= (TextView) findViewById(R.id.orderdetail_jifei_heji);
		carimg= (ImageView) findViewById(R.id.orderdetail_img);
		confirm= (TextView) findViewById(R.id.confirm);
		tishi= (TextView) findViewById(R.id.tishi);
		client = new AsyncHttpClient();
		loader = ImageLoader.getInstance();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		confirm.setVisibility(View.VISIBLE);
		tishi.setVisibility(View.VISIBLE);
		// The spinner cannot be cancelled, so it stays until getData's handler dismisses it after
		// a success, a server error code, a JSON error or a network failure.
		showProgressDialog();

		//1. 初始化蓝牙适配器
		blueadapter = BluetoothAdapter.getDefaultAdapter();
		if(blueadapter != null){//判断蓝牙是否可用
			if(blueadapter.isEnabled()){
				blueadapter.disable();
			}
		}

		RequestParams params = new RequestParams();
		// The token sent is the stored "user_id" value, or an empty string when nothing is stored.
		params.put("token", SharedPrefrenceUtil.getString(JiesuanAcrtivity.this,"user_id","")); //申请人
		params.put("order_id",order_id);
		params.put("order_type",4);
		getData(params);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 new CommomDialog(JiesuanAcrtivity.this, R.style.dialog, "支付金额￥"+total_fee+"元", new CommomDialog.OnCloseListener() {
					@Override
					public void onClick(Dialog dialog, boolean confirm) {
						// Only a confirmed choice builds the pay request, reusing the order id
						// captured from the launching intent, and dismisses the dialog here.
						if (confirm){
							RequestParams params1 = new RequestParams();
							params1.put("token", SharedPrefrenceUtil.getString(JiesuanAcrtivity.this,"user_id","")); //申请人
							params1.put("order_id",order_id);
							orderpay(params1);
							dialog.dismiss();
						}
					}
				}).setTitle("提示").show();
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
    }

	@Override
	public void onBackPressed() {
		// Opens Main3Activity and finishes this screen instead of returning to whatever launched
		// it.
		Intent i = new Intent(this, Main3Activity.class);
		startActivity(i);
		finish();
	}

	void getData(RequestParams params){
		client.post(
				this,
				Const.SC_HOST + Const.SC_ORDER_ORDERINFO, params, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							// org.json's getString also converts a numeric code to text, so both
							// 200 and "200" pass this check.
							if(response.getString("code").equals("200")){
								JSONObject jo = response.getJSONObject("data");
								//分享车型
								JSONObject car = jo.getJSONObject("car");
								// A model of "0" shows the first gearbox label; any other value
								// shows the second.
								cartype.setText(car.getString("type")+" "+((car.getString("model").equals("0"))?"自动档":"手动档")+" ("+car.getString("site")+"座)");
								carnum.setText(car.getString("brand_num"));
								carpow.setText("约"+car.getString("power")+"%");
								//订单信息
								long createTime=jo.getLong("created_time")*1000;
								long updateTime=jo.getLong("updated_time")*1000;
								Date createDate=new Date(createTime);
								Date updateDate=new Date(updateTime);
								// Formats in the device's default time zone.
								SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm");
								String createStr=sdf.format(createDate);
								String updateStr=sdf.format(updateDate);
								quchetime_tv.setText(createStr);
								huanchetime_tv.setText(updateStr);
								// Scales the distance by 0.1 and rounds to two decimals:
								// "1234.567" gives 123.4567, then 12345.67, which rounds to 12346
								// and prints as 123.46.
								licheng_tv.setText(Math.round(Double.parseDouble(jo.getString("total_distance"))*0.1*100)/100.0F+"");
								// Integer division truncates seconds to whole minutes, so 150
								// gives 2.
								int total_time=jo.getInt("total_time")/60;
								shichang_tv.setText(total_time+"");
								jiage_g.setText(jo.getString("price"));
								jiage_f.setText(jo.getString("price2"));
								jifei_mianpei.setText(jo.getString("safe_price"));
								total_fee=jo.getString("total_fee");//金额
								jifei_heji.setText(jo.getString("total_fee"));
								loader.displayImage("http://"+car.getString("image"), carimg);
								//设置里程为road2*0.1
								Double roadKm = Double.parseDouble(car.getString("road2"))*0.1;
								// Uses the same two-decimal rounding as the trip distance: road2
								// "875" gives 87.5, then 8750, which prints as 87.5.
								float car_licheng = Math.round(roadKm*100)/100f;
								carjuli.setText("约"+car_licheng+"km");
								dissmissProgressDialog();
							}else{
								Toast.makeText(JiesuanAcrtivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
								dissmissProgressDialog();
							}

						} catch (JSONException e) {
							// A missing or malformed field stops filling partway, so earlier views
							// keep their new text; the spinner is still dismissed.
							e.printStackTrace();//json异常
							dissmissProgressDialog();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(JiesuanAcrtivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
						super.onFailure(statusCode, headers, throwable, errorResponse);
						dissmissProgressDialog();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						// A non-JSON failure body is routed to the JSONObject overload with null,
						// so both failure kinds show the same toast and dismiss the spinner.
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}
				});
	}

	void orderpay(RequestParams params1){
		client.post(
				this,
				Const.SC_HOST + Const.SC_USERCAR_ORDERPAY, params1, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							// Any code other than "200" shows the server's msg, and the user stays
							// on this screen and can retry.
							if(response.getString("code").equals("200")){
								Toast.makeText(JiesuanAcrtivity.this,"支付成功", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(JiesuanAcrtivity.this, OrderListActivity.class);
								intent.putExtra("type","1");
								startActivity(intent);
								finish();
							}else{
								Toast.makeText(JiesuanAcrtivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();//json异常
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						// No spinner is involved in payment, so a failure only shows the network
						// toast.
						Toast.makeText(JiesuanAcrtivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}
				});
	}

	/**
	 * 关闭进度滚动框
	 */
	private void dissmissProgressDialog()
	{
		// Several handler paths call this, and dismissing a dialog that is already closed has no
		// effect.
		if(progDialog!=null)
		{
			progDialog.dismiss();
		}
	}
	/**
	 * 显示进度滚动框
	 */
	private void showProgressDialog()
	{
		// An existing dialog is reused, while its style, message and cancel setting are applied
		// again on each call.
		if (progDialog == null)
		{
			progDialog = new ProgressDialog(this);
		}
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		progDialog.setCancelable(false);
		progDialog.setMessage("正在加载");
		progDialog.show();
	}

}
